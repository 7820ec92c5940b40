/*
 * Wraps a latency monitor's result flow so one suspend call collects it into Compose state through
 * LatencyResultCollector, bound to one generation and profile list.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger
import ru.elrelin.app.vpn.latency.LatencyMonitor
import ru.elrelin.app.vpn.latency.LatencyResult

internal class LatencyObserverJob(
    private val monitor: LatencyMonitor,
    private val latencyGeneration: AtomicInteger,
    private val generation: Int,
    private val latencyState: MutableState<Map<String, LatencyResult>>,
    private val profileIds: List<String>
) {
    suspend fun observe() {
        // Suspends for as long as collection lasts, so LatencyMeasurement runs it in its own
        // coroutine.
        monitor.results.collect(
            LatencyResultCollector(latencyGeneration, generation, latencyState, profileIds)
        )
    }
}
