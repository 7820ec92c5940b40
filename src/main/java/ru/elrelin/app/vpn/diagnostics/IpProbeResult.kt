/*
 * Outcome of one probe, either a verified address or a ProbeFailure reason; printing a Success
 * hides the address.
 */
package ru.elrelin.app.vpn.diagnostics

sealed class IpProbeResult {
    class Success(val ip: VerifiedIp) : IpProbeResult() {
        override fun toString(): String = "IpProbeResult.Success([redacted])"
    }

    class Failure(val reason: ProbeFailure) : IpProbeResult()
}
