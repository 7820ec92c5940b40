/*
 * The activity's root composable: the themed app content held by ComposableSingletons.lambda_2.
 */
package ru.elrelin.app

import androidx.compose.runtime.Composable

/** Draws DeshiApp inside MaterialTheme with AppColors. */
@Composable
fun AppRoot() {
    ComposableSingletons.lambda_2()
}
