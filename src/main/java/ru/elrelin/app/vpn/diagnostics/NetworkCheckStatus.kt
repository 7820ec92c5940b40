/*
 * Overall outcome of a network check, kept as a report's status.
 */
package ru.elrelin.app.vpn.diagnostics

enum class NetworkCheckStatus {
    COMPLETED,
    VPN_REQUIRED,
    NETWORK_CHANGED,
    UNSUPPORTED_PLATFORM,
}
