/*
 * Passes the service to the engine's switchServer and returns that Boolean as is.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.engine.AndroidVpnEngine

internal suspend fun switchServerSecond(engine: AndroidVpnEngine, service: String): Boolean = engine.switchServer(service)
