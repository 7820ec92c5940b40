/*
 * Fetches subscription links, then, if the VPN is idle once the fetch returns, saves them to the
 * vault and reloads the server list. Fetch and vault work run on the IO dispatcher; a non-idle VPN
 * or any non-cancellation failure sets the import-failed flag instead.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.data.subscription.SubscriptionFetcher
import ru.elrelin.app.security.ProfileVault

private suspend fun importSubscriptionAndReload(
    subscription: String,
    isVpnIdle: State<Boolean>,
    setSubscriptionImportFailed: (Boolean) -> Unit,
    vault: ProfileVault,
    setServers: (List<LocalServer>) -> Unit,
    setSubscriptionInput: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
    onConnectionProfileChanged: () -> Unit,
    onNotice: (String) -> Unit,
) {
    try {
        val links = withContext(Dispatchers.IO) { SubscriptionFetcher.fetch(subscription) }
        // Profiles may only be replaced while the VPN is idle.
        if (!isVpnIdle.value) {
            setSubscriptionImportFailed(true)
            // This early return still runs the finally block, clearing busy.
            return
        }
        val servers = withContext(Dispatchers.IO) {
            vault.importSubscription(links, subscription)
            // Reads the list back after import, still on the IO dispatcher.
            readServers(vault)
        }
        setServers(servers)
        // Null clears the pending input only after a successful save.
        setSubscriptionInput(null)
        onConnectionProfileChanged()
        onNotice("Профили подписки сохранены. Выберите сервер для подключения.")
    } catch (e: CancellationException) {
        // Cancellation must reach the caller.
        throw e
    } catch (e: Exception) {
        setSubscriptionImportFailed(true)
    } finally {
        setBusy(false)
    }
}
