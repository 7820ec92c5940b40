/*
 * The activity's root composable: the themed app content held by ComposableSingletons.themedAppContent.
 */
package ru.elrelin.app

import androidx.compose.runtime.Composable

/** Draws DeshiApp inside MaterialTheme with AppColors. */
@Composable
fun AppRoot() {
    ComposableSingletons.themedAppContent()
}
