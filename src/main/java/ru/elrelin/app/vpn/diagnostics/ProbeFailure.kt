/*
 * Reasons an address probe can fail, carried by IpProbeResult.Failure.
 */
package ru.elrelin.app.vpn.diagnostics

enum class ProbeFailure {
    NO_ROUTE,
    TIMEOUT,
    TLS_FAILED,
    HTTP_FAILED,
    INVALID_RESPONSE,
    NETWORK_FAILED,
}
