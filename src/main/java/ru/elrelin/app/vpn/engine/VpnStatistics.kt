/*
 * One traffic sample: byte totals and sample time must be non-negative, and rates are null when
 * none could be computed.
 */
package ru.elrelin.app.vpn.engine

data class VpnStatistics(
  val receivedBytes: Long,
  val transmittedBytes: Long,
  val sampledAtElapsedMillis: Long,
  val receiveBytesPerSecond: Double? = null,
  val transmitBytesPerSecond: Double? = null,
) {
  init {
    require(receivedBytes >= 0L && transmittedBytes >= 0L && sampledAtElapsedMillis >= 0L)
  }
}
