/*
 * Reports whether a stored profile exists: false when the vault holds none, true when VLESS
 * parsing succeeds, and IllegalStateException when it fails.
 */
package ru.elrelin.app

import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser

internal fun isStoredProfileSupported(vault: ProfileVault): Boolean {
    val profile = vault.load()
    if (profile == null) {
        return false
    }
    check(VlessParser.parse(profile) is VlessParseResult.Success) {
        "Stored profile is not supported"
    }
    return true
}
