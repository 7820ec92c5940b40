/*
 * Feeds latency results from a flow into Compose state, filtered to the listed profile ids.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.elrelin.app.vpn.latency.LatencyResult
import java.util.concurrent.atomic.AtomicInteger

internal class LatencyResultCollector(
    private val latencyGeneration: AtomicInteger,
    private val generation: Int,
    private val latencyState: MutableState<Map<String, LatencyResult>>,
    private val profileIds: List<String>
) : FlowCollector<Map<String, LatencyResult>> {
    override suspend fun emit(value: Map<String, LatencyResult>) {
        // Checked on every emission, so a newer generation silences this collector without it
        // being cancelled.
        if (latencyGeneration.get() == generation) {
            // Map plus replaces existing ids and keeps all others.
            latencyState.value = latencyState.value + value.filterKeys { it in profileIds }
        }
    }
}
