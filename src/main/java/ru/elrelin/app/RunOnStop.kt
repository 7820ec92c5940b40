/*
 * Invokes the given suspending onStop callback once, in the caller's coroutine.
 */
package ru.elrelin.app

suspend fun runOnStop(onStop: suspend () -> Unit) {
    onStop()
}
