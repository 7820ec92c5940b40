/*
 * VpnTrafficFormat: byte sizes in Russian units (whole bytes, then one decimal in КБ, МБ,
 * ГБ...), the rates line with per-second figures or «—», the session totals line, and the text
 * shown when no statistics exist.
 */
package ru.elrelin.app.vpn.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VpnTrafficFormatTest {
    @Test
    fun unitsAndLines() {
        assertEquals(listOf("0 Б", "1023 Б", "2.0 КБ", "1.5 МБ", "3.0 ГБ"),
            listOf(0.0, 1023.0, 2048.0, 1.5 * 1024 * 1024, 3.0 * 1024 * 1024 * 1024).map(VpnTrafficFormat::bytes))
        assertThrows(IllegalArgumentException::class.java) { VpnTrafficFormat.bytes(-1.0) }

        val stats = VpnStatistics(3L shl 30, 512, 1_000, receiveBytesPerSecond = 2048.0)
        assertEquals("↓ 2.0 КБ/с · ↑ —", VpnTrafficFormat.rates(stats))
        assertEquals("За сессию: ↓ 3.0 ГБ · ↑ 512 Б", VpnTrafficFormat.totals(stats))
        assertEquals("Статистика трафика недоступна", VpnTrafficFormat.rates(null))
    }
}
