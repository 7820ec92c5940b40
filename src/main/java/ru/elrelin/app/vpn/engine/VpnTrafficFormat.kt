/*
 * Turns traffic counts into display text: bytes scales a non-negative value by 1024 per step
 * through the unit list, and rates and totals apply it to VpnStatistics fields, with placeholder
 * text when the stats or a rate are missing.
 */
package ru.elrelin.app.vpn.engine

import java.util.Locale

object VpnTrafficFormat {
    fun bytes(value: Double): String {
        require(value.isFinite() && value >= 0)
        val units = arrayOf("Б", "КБ", "МБ", "ГБ", "ТБ", "ПБ", "ЭБ")
        var size = value
        var index = 0
        while (size >= 1024 && index < units.lastIndex) {
            size /= 1024
            index++
        }
        // Whole bytes print as an integer, while larger units keep one decimal with Locale.ROOT,
        // so 1536.0 gives 1.5 in the second unit with a dot separator.
        return if (index == 0) "${size.toLong()} ${units[index]}" else "%.1f %s".format(Locale.ROOT, size, units[index])
    }

    fun rates(stats: VpnStatistics?): String {
        if (stats == null) return "Статистика трафика недоступна"
        return "↓ ${rate(stats.receiveBytesPerSecond)} · ↑ ${rate(stats.transmitBytesPerSecond)}"
    }

    fun totals(stats: VpnStatistics): String =
        "За сессию: ↓ ${bytes(stats.receivedBytes.toDouble())} · ↑ ${bytes(stats.transmittedBytes.toDouble())}"

    private fun rate(value: Double?) = value?.let { "${bytes(it)}/с" } ?: "—"
}
