/*
 * Disposal result for a Compose effect that detaches the given lifecycle observer; with a null
 * owner, dispose does nothing.
 */
package ru.elrelin.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
    }
}
