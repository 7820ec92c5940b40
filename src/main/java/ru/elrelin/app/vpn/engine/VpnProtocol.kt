/*
 * Shared keys for talking to the VPN service: action names, extra keys for status and traffic
 * fields, and integer message codes.
 */
package ru.elrelin.app.vpn.engine

object VpnProtocol {
  const val START = "ru.elrelin.app.START_VPN"
  const val STOP = "ru.elrelin.app.STOP_VPN"
  const val SWITCH = "ru.elrelin.app.SWITCH_VPN_SERVER"
  const val OBSERVE = "ru.elrelin.app.OBSERVE_VPN"

  const val PROFILE_ID = "local_profile_id"
  const val PHASE = "phase"
  const val FAILURE = "failure"
  const val RX = "rx"
  const val TX = "tx"
  const val RX_RATE = "rx_rate"
  const val TX_RATE = "tx_rate"
  const val SAMPLE_AT = "sample_at"
  /**
   * Pairs with VpnStatus.connectedAtElapsedMillis, an elapsed-clock timestamp rather than wall
   * time.
   */
  const val STARTED_AT = "started_at_elapsed"
  const val TRAFFIC = "traffic"

  const val REGISTER = 1
  const val STATUS = 2
}
