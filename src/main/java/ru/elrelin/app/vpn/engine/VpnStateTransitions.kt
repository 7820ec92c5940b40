/*
 * Pure rules for the next VpnStatus; new statuses are built fresh, dropping timestamps, statistics
 * and profile id.
 */
package ru.elrelin.app.vpn.engine

object VpnStateTransitions {
  fun canStart(phase: VpnPhase): Boolean =
    phase == VpnPhase.DISCONNECTED || phase == VpnPhase.ERROR

  fun coreStarted(previous: VpnStatus): VpnStatus =
    if (previous.phase == VpnPhase.CONNECTING || previous.phase == VpnPhase.RECONNECTING) {
      VpnStatus(phase = VpnPhase.TUNNEL_STARTED_UNVERIFIED)
    } else {
      // A core start in any phase other than a connecting one counts as a failed start.
      VpnStatus(phase = VpnPhase.ERROR, failure = VpnFailure.START_FAILED)
    }

  fun remoteProcessDied(previous: VpnStatus): VpnStatus =
    when {
      previous.phase == VpnPhase.DISCONNECTING -> VpnStatus(phase = VpnPhase.DISCONNECTED)
      // An idle or failed status survives unchanged, its failure included.
      canStart(previous.phase) -> previous
      else -> VpnStatus(phase = VpnPhase.ERROR, failure = VpnFailure.NATIVE_UNAVAILABLE)
    }
}
