/*
 * Passes the profile id to the engine's switchServer and returns that Boolean as is.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.engine.AndroidVpnEngine

internal suspend fun switchServerFromServers(engine: AndroidVpnEngine, profileId: String): Boolean = engine.switchServer(profileId)
