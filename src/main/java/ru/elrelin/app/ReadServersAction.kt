/*
 * Reads the stored server list from the profile vault when invoked.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault

private class ReadServersAction(private val vault: ProfileVault) {
    suspend operator fun invoke(): List<LocalServer> = readServers(vault)
}
