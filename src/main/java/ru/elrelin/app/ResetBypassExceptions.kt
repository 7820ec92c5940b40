/*
 * Resets bypass exceptions: it clears the store on the IO dispatcher, empties the saved and
 * selected state, clears the unavailable flag, reloads the app list and reports the outcome
 * through onNotice.
 */
package ru.elrelin.app

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.elrelin.app.vpn.routing.AppBypassStore

suspend fun resetBypassExceptions(
    onNotice: (String) -> Unit,
    store: AppBypassStore,
    saved: MutableState<Set<String>>,
    selected: MutableState<Set<String>>,
    unavailable: MutableState<Boolean>,
    context: Context,
    apps: MutableState<List<BypassApp>>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { clearSavedBypass(store) }
        // The state is changed only after the store clear succeeds, so a failed clear leaves it
        // untouched.
        saved.value = emptySet()
        selected.value = emptySet()
        unavailable.value = false
        apps.value = withContext(Dispatchers.IO) { reloadBypassApps(context) }
        onNotice("Исключения сброшены. Профили сохранены.")
    } catch (e: CancellationException) {
        // Rethrows cancellation so the coroutine stops without showing the failure notice.
        throw e
    } catch (exception: Exception) {
        onNotice("Не удалось сбросить исключения.")
    } finally {
        // Busy is cleared after success, failure or cancellation.
        busy.value = false
    }
}
