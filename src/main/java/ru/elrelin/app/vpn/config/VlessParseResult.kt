/*
 * Outcome of parsing one VLESS key: the parsed profile, or the reason shown to the user when the
 * key is not one the app supports. Printing a result never shows the key's secrets.
 */
package ru.elrelin.app.vpn.config

sealed class VlessParseResult {
    class Success(val config: VlessConfig) : VlessParseResult() {
        override fun toString(): String = "VlessParseResult.Success([redacted])"
    }

    class Rejected(val reason: String) : VlessParseResult()
}

/** The two key kinds the app supports: VLESS over WS with TLS, or over TCP with REALITY. */
enum class VlessTransport { WS_TLS, TCP_REALITY }

/**
 * One parsed VLESS profile. WS fields (path, wsHost) are set only for WS_TLS; REALITY fields
 * (publicKey, shortId, spiderX) only for TCP_REALITY.
 */
class VlessConfig(
    val uuid: String,
    val host: String,
    val port: Int,
    val name: String?,
    val transport: VlessTransport,
    val sni: String?,
    val fingerprint: String?,
    val alpn: List<String>,
    val flow: String?,
    val path: String?,
    val wsHost: String?,
    val publicKey: String?,
    val shortId: String?,
    val spiderX: String?,
) {
    override fun toString(): String = "VlessConfig([redacted])"
}

/** The name the key gives the server, or its endpoint host:port when it gives none. */
fun VlessConfig.serverLabel(): String = name?.takeIf { it.isNotBlank() } ?: "$host:$port"
