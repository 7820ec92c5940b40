/*
 * Handles choosing a local server. When the VPN is idle, it loads that server's profiles from the
 * vault off the main thread. Otherwise, it passes the id to the current switch function. Failures
 * become notices, and busy is cleared on every exit, including cancellation.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.ProfileVault

private suspend fun selectLocalServer(
    server: LocalServer,
    latestVpnIdle: () -> Boolean,
    vault: ProfileVault,
    servers: MutableState<List<LocalServer>>,
    latestSwitchActive: () -> suspend (String) -> Boolean,
    busy: MutableState<Boolean>,
    onNotice: (String) -> Unit,
) {
    try {
        if (latestVpnIdle()) {
            val profiles = withContext(Dispatchers.IO) { vault.selectAndReadServers(server.id) }
            servers.value = profiles
        } else {
            // Calling the provider first gets the latest switch function. A false result means the
            // switch was refused.
            val accepted = latestSwitchActive()(server.id)
            if (!accepted) onNotice("Не удалось начать переключение. Проверьте состояние подключения.")
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a failure
        throw e
    } catch (e: Exception) {
        onNotice("Не удалось выбрать сервер. Сохранённые профили не удалены.")
    } finally {
        busy.value = false
    }
}
