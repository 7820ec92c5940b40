/*
 * Turns a server's latency result into its visible cell text and its spoken description. A null
 * result means the server has not been measured yet.
 */
package ru.elrelin.app

import ru.elrelin.app.vpn.latency.LatencyResult
import ru.elrelin.app.vpn.latency.LatencyState

/** Short text for the latency cell: «—», «…», «123 мс», «таймаут» or «н/д». */
internal fun latencyText(result: LatencyResult?): String = when (result?.state) {
    null -> "—"
    LatencyState.Measuring -> "…"
    LatencyState.Available -> "${result.ms} мс"
    LatencyState.Timeout -> "таймаут"
    LatencyState.Unavailable -> "н/д"
}

/** The same result as a full sentence for screen readers. */
internal fun latencyDescription(result: LatencyResult?): String = when (result?.state) {
    null -> "Отклик ещё не измерен"
    LatencyState.Measuring -> "Отклик измеряется"
    LatencyState.Available -> "Отклик ${result.ms} мс"
    LatencyState.Timeout -> "Время ожидания отклика истекло"
    LatencyState.Unavailable -> "Отклик недоступен"
}
