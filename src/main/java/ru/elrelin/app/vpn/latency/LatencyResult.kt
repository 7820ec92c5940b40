/*
 * Latency outcome whose ms, from 1 to 10000, is set exactly when the state is Available.
 */
package ru.elrelin.app.vpn.latency

data class LatencyResult(val ms: Long? = null, val state: LatencyState) {
    init {
        if (state == LatencyState.Available) require(ms != null && ms in 1L..<10_001L)
        else require(ms == null)
    }
}
