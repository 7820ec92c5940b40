/*
 * Imports an HTTPS subscription for the server list: downloads the links off the main thread,
 * asks the caller whether profiles may be replaced now, then stores them in the vault and returns
 * the refreshed list. A refusal throws SubscriptionImportRejected and leaves the vault untouched.
 */
package ru.elrelin.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elrelin.app.data.subscription.SubscriptionFetcher
import ru.elrelin.app.security.ProfileVault

/** Thrown when the caller does not allow the fetched profiles to replace the stored ones. */
internal class SubscriptionImportRejected : Exception("Subscription import rejected")

internal object SubscriptionDownloader {
    /**
     * Fetches [url], then imports its links only if [canReplace] returns true; otherwise throws
     * SubscriptionImportRejected. Fetch and vault work run on Dispatchers.IO.
     */
    suspend fun importSubscription(
        vault: ProfileVault,
        url: String,
        canReplace: suspend () -> Boolean,
    ): List<LocalServer> {
        val links = withContext(Dispatchers.IO) { SubscriptionFetcher.fetch(url) }
        if (!canReplace()) throw SubscriptionImportRejected()
        return withContext(Dispatchers.IO) {
            vault.importSubscription(links, url)
            readServers(vault)
        }
    }
}
