/*
 * Snapshot of one network check: its status, route and DNS flags, and per-family probe results,
 * each null unless supplied; toString prints no field values.
 */
package ru.elrelin.app.vpn.diagnostics

class VpnNetworkReport internal constructor(
    val status: NetworkCheckStatus,
    val sessionStartedAt: Long?,
    val checkedAtElapsedMillis: Long,
    val ipv4Route: Boolean? = null,
    val ipv6Route: Boolean? = null,
    val dnsConfigured: Boolean? = null,
    val ipv4: IpProbeResult? = null,
    val ipv6: IpProbeResult? = null,
) {
    override fun toString(): String = "VpnNetworkReport([redacted])"
}
