/*
 * Checks a probe's JSON body and returns its "ip" field as a VerifiedIp only when it is a
 * well-formed address of the expected family; otherwise it returns null.
 */
package ru.elrelin.app.vpn.diagnostics

import java.net.URI
import org.json.JSONObject

internal object IpProbeResponse {

    const val MAX_BYTES = 1024

    fun parse(body: String, expected: IpFamily): VerifiedIp? {
        // The size cap is checked before any JSON parsing.
        if (body.length > MAX_BYTES) return null
        return try {
            val ip = (JSONObject(body).opt("ip") as? String) ?: return null
            if (ip.length !in 2..64) return null
            if (ip.any { it.isWhitespaceOrControl() }) return null
            if (ip.contains('%')) return null

            val ipv4 = ip.split('.').let {
                it.size == 4 && it.all { octet ->
                    octet.isNotEmpty() &&
                        octet.length <= 3 &&
                        octet.all { c -> c in '0'..'9' } &&
                        (octet.length == 1 || octet[0] != '0') &&
                        octet.toInt() in 0..255
                }
            }
            val ipv6 = !ip.contains('.') &&
                ip.contains(':') &&
                ip.all { it in "0123456789abcdefABCDEF:" } &&
                URI("https://[$ip]").host != null
            when {
                expected == IpFamily.V4 && ipv4 -> VerifiedIp(ip, IpFamily.V4)
                expected == IpFamily.V6 && ipv6 -> VerifiedIp(ip, IpFamily.V6)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun Char.isWhitespaceOrControl(): Boolean =
        isWhitespace() || isISOControl()
}
