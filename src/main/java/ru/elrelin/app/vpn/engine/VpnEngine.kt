/*
 * Engine contract: start, stop and reconnect suspend, while progress is published through status.
 */
package ru.elrelin.app.vpn.engine

import kotlinx.coroutines.flow.StateFlow

interface VpnEngine {
  val status: StateFlow<VpnStatus>

  suspend fun start(request: VpnStartRequest)

  suspend fun stop()

  suspend fun reconnect()
}
