/*
 * Forwards a server switch to the engine and returns its result unchanged.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.engine.AndroidVpnEngine

internal suspend fun switchServerFromHome(engine: AndroidVpnEngine, profileId: String): Boolean = engine.switchServer(profileId)
