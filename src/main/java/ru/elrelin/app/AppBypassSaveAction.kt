/*
 * Saves the selected app-bypass set on the IO dispatcher, then takes the set returned by save as
 * both the saved and the selected state. It reports success or failure through onNotice.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.vpn.routing.AppBypassStore

internal suspend fun saveAppBypass(
    onNotice: (String) -> Unit,
    store: AppBypassStore,
    selected: MutableState<Set<String>>,
    saved: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
) {
    try {
        // Both states take the returned set rather than the caller's selection, so the screen
        // shows exactly what save produced.
        val loaded = withContext(Dispatchers.IO) { store.save(selected.value) }
        saved.value = loaded
        selected.value = loaded
        onNotice("Исключения сохранены. Включите VPN на главной: выбранные приложения пойдут напрямую.")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. Only other exceptions become the
        // failure notice.
        throw error
    } catch (error: Exception) {
        onNotice("Не удалось сохранить исключения. Проверьте список перед повтором.")
    } finally {
        // busy is cleared on every path, including cancellation.
        busy.value = false
    }
}
