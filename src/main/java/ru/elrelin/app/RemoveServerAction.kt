/*
 * Deletes one local server by id, then returns the refreshed server list.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault

private class RemoveServerAction(
    private val vault: ProfileVault,
    private val target: LocalServer
) {
    suspend operator fun invoke(): List<LocalServer> {
        vault.removeLocal(target.id)
        return readServers(vault)
    }
}

internal suspend fun deleteServer(vault: ProfileVault, server: LocalServer) = RemoveServerAction(vault, server)()
