/*
 * Deletes one saved server on the IO dispatcher and passes the returned list to the caller's
 * setter; other failures become a notice, while cancellation propagates.
 */
package ru.elrelin.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.ProfileVault

private suspend fun deleteServerAndReload(
    setBusy: (Boolean) -> Unit,
    vault: ProfileVault,
    server: LocalServer,
    setServers: (List<LocalServer>) -> Unit,
    onNotice: (String) -> Unit,
) {
    try {
        val replacement = withContext(Dispatchers.IO) { deleteServer(vault, server) }
        setServers(replacement)
    } catch (e: CancellationException) {
        // Cancellation must reach the caller.
        throw e
    } catch (e: Exception) {
        onNotice("Не удалось удалить профиль. Проверьте список перед повторной попыткой.")
    } finally {
        // Clears the busy flag on every outcome, including cancellation.
        setBusy(false)
    }
}
