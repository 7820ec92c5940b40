/*
 * Runs a latency check over a fixed profile list: a collector coroutine streams monitor results
 * into Compose state while batches of three are measured in sequence. Failed batches are marked
 * unavailable, and a final snapshot is written after all batches or on failure, before the
 * collector is stopped. Every write first checks that the shared generation counter still equals
 * this run's generation, so an older run cannot overwrite a newer one.
 */
package ru.elrelin.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import ru.elrelin.app.vpn.latency.LatencyMonitor
import ru.elrelin.app.vpn.latency.LatencyResult
import ru.elrelin.app.vpn.latency.LatencyState

/** Измеряет все серверы небольшими пачками. */
internal class LatencyMeasurement(
    private val profileIds: List<String>,
    private val monitor: LatencyMonitor,
    private val latencyGeneration: AtomicInteger,
    private val generation: Int,
    private val latencyState: MutableState<Map<String, LatencyResult>>
) {
    /** Запускает пачки проверки вместе со сборщиком результатов в переданном скоупе. */
    @Suppress("TooGenericExceptionCaught") // границы сбоя на каждую пачку и финальный резервный снимок
    suspend operator fun invoke(scope: CoroutineScope) {
        // The collector starts before measuring so results streamed during the batches reach the
        // state.
        val collectorJob = scope.launchLatencyCollector()
        try {
            measureProfileBatches()
        } finally {
            // Written before the collector is cancelled, so the state ends with the monitor's
            // latest results even if collection lagged behind.
            writeLatestLatencySnapshot()
            collectorJob.cancelAndJoin()
        }
    }

    /** Проверяет серверы пачками по три; сбой пачки помечает её недоступной. */
    private suspend fun measureProfileBatches() {
        // Seven ids give batches of 3, 3 and 1, measured one after another.
        profileIds.chunked(size = 3).forEach { batch ->
            try {
                monitor.measure(batch)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation stops the remaining batches instead of marking
                // them unavailable.
                throw error
            } catch (_: Exception) {
                writeBatchUnavailable(batch)
            }
        }
    }

    /** Собирает текущий снимок задержек; stale-генерация не затирает актуальную проверку. */
    private fun CoroutineScope.launchLatencyCollector(): Job = launch {
        LatencyObserverJob(
            monitor = monitor,
            latencyGeneration = latencyGeneration,
            generation = generation,
            latencyState = latencyState,
            profileIds = profileIds
        ).observe()
    }

    /** Записывает последний снимок результатов монитора для текущей генерации. */
    private fun writeLatestLatencySnapshot() {
        if (latencyGeneration.get() != generation) return
        latencyState.value = latencyState.value +
            monitor.results.value.filterKeys { profileId -> profileId in profileIds }
    }

    /** Помечает пачку с ошибкой измерения как недоступную. */
    private fun writeBatchUnavailable(batch: List<String>) {
        if (latencyGeneration.get() != generation) return
        latencyState.value = latencyState.value +
            batch.associateWith { LatencyResult(state = LatencyState.Unavailable) }
    }
}
