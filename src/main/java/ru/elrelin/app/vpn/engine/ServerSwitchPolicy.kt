/*
 * Gates server switching: ids must pass a format check, and a switch can be requested in more
 * phases than it can be applied.
 */
package ru.elrelin.app.vpn.engine

object ServerSwitchPolicy {
  /**
   * Whole string must be 1 to 64 ASCII letters, digits, underscores or hyphens.
   */
  fun validId(id: String): Boolean =
    id.matches(Regex("[a-zA-Z0-9_-]{1,64}"))

  fun canRequest(phase: VpnPhase): Boolean =
    phase in listOf(
      VpnPhase.CONNECTING,
      VpnPhase.TUNNEL_STARTED_UNVERIFIED,
      VpnPhase.CONNECTED,
      VpnPhase.RECONNECTING,
    )

  fun canApply(phase: VpnPhase, stopping: Boolean): Boolean =
    !stopping && phase in listOf(
      VpnPhase.TUNNEL_STARTED_UNVERIFIED,
      VpnPhase.CONNECTED,
      VpnPhase.RECONNECTING,
    )
}
