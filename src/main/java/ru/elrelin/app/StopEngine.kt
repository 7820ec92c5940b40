/*
 * Suspends until the given engine's stop call finishes, adding nothing else.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.engine.AndroidVpnEngine

internal suspend fun stopEngine(engine: AndroidVpnEngine) {
    engine.stop()
}
