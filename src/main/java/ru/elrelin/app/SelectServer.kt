/*
 * Selects a server in the vault and returns the freshly read list.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault

private fun selectServer(
    vault: ProfileVault,
    server: LocalServer,
): List<LocalServer> {
    vault.select(server.id)
    return readServers(vault)
}
