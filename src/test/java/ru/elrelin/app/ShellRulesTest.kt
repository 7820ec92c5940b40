/*
 * The rules the server list shows through: locationFlag finds a country by a flag emoji (one
 * outside the table named by the locale data), an upper-case ISO code word or a Russian or
 * English name as whole words, else null; latencyText and latencyDescription for each result.
 */
package ru.elrelin.app

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.elrelin.app.vpn.latency.LatencyResult
import ru.elrelin.app.vpn.latency.LatencyState

class ShellRulesTest {
    @Test
    fun locationFlagNamesTheCountryALabelHolds() {
        val germany = "\uD83C\uDDE9\uD83C\uDDEA Германия"
        mapOf(
            "\uD83C\uDDE9\uD83C\uDDEA Berlin" to germany,
            "Reykjavik \uD83C\uDDEE\uD83C\uDDF8" to "\uD83C\uDDEE\uD83C\uDDF8 Исландия",
            "\uD83C\uDDFF\uD83C\uDDFF germany #2" to germany,
            "DE-1" to germany,
            "ГЕРМАНИЯ" to germany,
            "NL Amsterdam" to "\uD83C\uDDF3\uD83C\uDDF1 Нидерланды",
            "Соединённые Штаты" to "\uD83C\uDDFA\uD83C\uDDF8 США",
            "United States" to "\uD83C\uDDFA\uD83C\uDDF8 США",
            "de-1" to null,
            "Indiana" to null,
            "Server 1" to null,
        ).forEach { (label, flag) ->
            assertEquals(label, flag, locationFlag(label)?.let { "${it.symbol} ${it.country}" })
        }
    }

    @Test
    fun latencyTextAndDescriptionForEachResult() {
        mapOf(
            null to ("—" to "Отклик ещё не измерен"),
            LatencyResult(state = LatencyState.Measuring) to ("…" to "Отклик измеряется"),
            LatencyResult(123, LatencyState.Available) to ("123 мс" to "Отклик 123 мс"),
            LatencyResult(state = LatencyState.Timeout) to ("таймаут" to "Время ожидания отклика истекло"),
            LatencyResult(state = LatencyState.Unavailable) to ("н/д" to "Отклик недоступен"),
        ).forEach { (result, texts) -> assertEquals(texts, latencyText(result) to latencyDescription(result)) }
    }
}
