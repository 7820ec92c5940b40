/*
 * Turns raw core byte counters into running totals that survive core restarts, plus per-second
 * rates between samples.
 */
package ru.elrelin.app.vpn.engine

class VpnTrafficCounter {
  /**
   * Holds the last raw reading, not the totals; null makes the next sample add its raw values in
   * full.
   */
  private var previous: VpnStatistics? = null
  private var received = 0L
  private var transmitted = 0L

  fun coreRestarted() {
    previous = null
  }

  fun sample(rx: Long, tx: Long, now: Long): VpnStatistics {
    require(rx >= 0L && tx >= 0L && now >= 0L)
    val lastSample = previous
    // A raw counter lower than the last sample means the core restarted its counters.
    val rxDelta = lastSample?.takeIf { rx >= it.receivedBytes }?.let { rx - it.receivedBytes } ?: rx
    val txDelta = lastSample?.takeIf { tx >= it.transmittedBytes }?.let { tx - it.transmittedBytes } ?: tx
    received = received.saturatingAdd(rxDelta)
    transmitted = transmitted.saturatingAdd(txDelta)
    // No rate on the first sample after creation or restart, or if time did not advance; 5000
    // bytes over 2000 ms gives 2500 per second.
    val elapsedMillis = lastSample?.let { now - it.sampledAtElapsedMillis } ?: 0L
    previous = VpnStatistics(rx, tx, now)
    return VpnStatistics(
      receivedBytes = received,
      transmittedBytes = transmitted,
      sampledAtElapsedMillis = now,
      receiveBytesPerSecond = rxDelta.takeIf { elapsedMillis > 0L }?.times(1000.0)?.div(elapsedMillis),
      transmitBytesPerSecond = txDelta.takeIf { elapsedMillis > 0L }?.times(1000.0)?.div(elapsedMillis),
    )
  }

  /**
   * Clamps at Long.MAX_VALUE rather than overflowing.
   */
  private fun Long.saturatingAdd(delta: Long): Long =
    if (Long.MAX_VALUE - this < delta) Long.MAX_VALUE else this + delta
}
