/*
 * Message codes, bundle keys and id rules shared by the probe service and its callers.
 */
package ru.elrelin.app.vpn.latency

object LatencyProtocol {
    const val MEASURE = 1
    const val RESULT = 2
    const val ID = "id"
    const val STATE = "state"
    const val MS = "ms"

    fun validId(id: String): Boolean =
        id.matches(Regex("[A-Za-z0-9_-]{1,128}"))

    /**
     * Rejects more than three ids or any invalid one, then drops duplicates in order.
     */
    fun bounded(ids: List<String>): List<String> =
        ids.also {
            require(it.size <= 3)
            require(it.all(::validId))
        }.distinct()
}
