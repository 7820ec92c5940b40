/*
 * Turns a session start timestamp into elapsed time and renders it as hours:minutes:seconds, with
 * a placeholder for unknown values.
 */
package ru.elrelin.app.vpn.engine

object VpnSessionClock {
  fun elapsedMillis(startedAt: Long?, nowElapsedMillis: Long): Long? {
    // A missing, non-positive or future start gives null, which format shows as dashes.
    if (startedAt == null || startedAt <= 0L || nowElapsedMillis < startedAt) return null
    return nowElapsedMillis - startedAt
  }

  fun format(elapsedMillis: Long?): String {
    if (elapsedMillis == null || elapsedMillis < 0L) return "--:--:--"
    val seconds = elapsedMillis / MillisPerSecond
    // Hours do not wrap at 24, so 90061000 ms formats as 25:01:01.
    val hours = (seconds / SecondsPerHour).toString().padStart(FieldWidth, '0')
    // SecondsPerMinute doubles as the modulus here because an hour also has 60 minutes.
    val minutes = ((seconds / SecondsPerMinute) % SecondsPerMinute)
      .toString()
      .padStart(FieldWidth, '0')
    val remaining = (seconds % SecondsPerMinute).toString().padStart(FieldWidth, '0')
    return "$hours:$minutes:$remaining"
  }

  private const val MillisPerSecond: Long = 1_000L
  private const val SecondsPerMinute: Long = 60L
  private const val SecondsPerHour: Long = SecondsPerMinute * SecondsPerMinute
  private const val FieldWidth: Int = 2
}
