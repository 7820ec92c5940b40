/*
 * Selects a server in the vault and returns the freshly read list.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault

internal fun ProfileVault.fetchServers(id: String): List<LocalServer> {
    select(id)
    return readServers(this)
}
