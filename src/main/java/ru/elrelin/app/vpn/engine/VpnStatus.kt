/*
 * Engine status snapshot; the defaults describe DISCONNECTED with no failure, timestamp or
 * statistics.
 */
package ru.elrelin.app.vpn.engine

data class VpnStatus(
  val phase: VpnPhase = VpnPhase.DISCONNECTED,
  val failure: VpnFailure? = null,
  val connectedAtElapsedMillis: Long? = null,
  val statistics: VpnStatistics? = null,
  val activeProfileId: String? = null,
)
