/*
 * Selects a server in the vault and returns the freshly read list.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault

internal fun ProfileVault.selectAndReadServers(id: String): List<LocalServer> {
    select(id)
    return readServers(this)
}
