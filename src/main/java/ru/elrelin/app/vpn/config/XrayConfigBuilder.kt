/*
 * Builds the Xray JSON configs the app runs through libXray: the VPN session (TUN inbound, DNS
 * 1.1.1.1 through the tunnel, loopback counters endpoint) and the latency probe (loopback SOCKS5
 * inbound, no TUN). Both send everything through one VLESS outbound tagged "proxy" and keep Xray's
 * logs off.
 */
package ru.elrelin.app.vpn.config

import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {
    /**
     * The session config: the TUN inbound on [tunFd] with [mtu], and a SOCKS5 inbound on
     * 127.0.0.1:[metricsPort] (user "metrics", password [metricsPassword]) routed to Xray's metrics
     * handler, whose /debug/vars carries the proxy outbound's uplink and downlink counters. Xray
     * takes a TUN descriptor from outside its documented settings, so it rides in settings "fd".
     */
    fun build(uri: String, tunFd: Int, mtu: Int, metricsPort: Int?, metricsPassword: String): String {
        val port = requireNotNull(metricsPort) { "Metrics port" }
        val tun = JSONObject()
            .put("tag", "tun-in")
            .put("protocol", "tun")
            .put("settings", JSONObject().put("name", "xray0").put("mtu", mtu).put("fd", tunFd))
        return base(uri, JSONArray().put(tun).put(socks("metrics-in", port, "metrics", metricsPassword)))
            .put("dns", JSONObject().put("servers", JSONArray().put("1.1.1.1")))
            .put("stats", JSONObject())
            .put("metrics", JSONObject().put("tag", "metrics"))
            .put(
                "policy",
                JSONObject().put(
                    "system",
                    JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)
                )
            )
            .put(
                "routing",
                JSONObject().put(
                    "rules",
                    JSONArray().put(
                        JSONObject()
                            .put("type", "field")
                            .put("inboundTag", JSONArray().put("metrics-in"))
                            .put("outboundTag", "metrics")
                    )
                )
            )
            .toString()
    }

    /** The probe config: the same outbound behind a SOCKS5 inbound on 127.0.0.1:[port], user "probe". */
    fun buildProbe(uri: String, port: Int, secret: String): String =
        base(uri, JSONArray().put(socks("probe-in", port, "probe", secret))).toString()

    /** The libXray request that runs [config]. */
    fun runRequest(config: String): String =
        JSONObject()
            .put("apiVersion", 3)
            .put("method", "runXrayFromJSON")
            .put("configJSON", config)
            .toString()

    private fun base(uri: String, inbounds: JSONArray): JSONObject {
        val profile = (VlessParser.parse(uri) as? VlessParseResult.Success)?.config
            ?: throw IllegalArgumentException("Unsupported profile")
        return JSONObject()
            .put("log", JSONObject().put("access", "none").put("loglevel", "none"))
            .put("inbounds", inbounds)
            .put("outbounds", JSONArray().put(outbound(profile)))
    }

    private fun socks(tag: String, port: Int, user: String, password: String): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", "socks")
            .put(
                "settings",
                JSONObject()
                    .put("auth", "password")
                    .put("accounts", JSONArray().put(JSONObject().put("user", user).put("pass", password)))
                    .put("udp", false)
            )

    private fun outbound(profile: VlessConfig): JSONObject {
        val user = JSONObject().put("id", profile.uuid).put("encryption", "none").putOpt("flow", profile.flow)
        val server = JSONObject()
            .put("address", profile.host)
            .put("port", profile.port)
            .put("users", JSONArray().put(user))
        val security = JSONObject()
            .putOpt("serverName", profile.sni)
            .putOpt("fingerprint", profile.fingerprint)
        val stream = when (profile.transport) {
            VlessTransport.WS_TLS -> {
                if (profile.alpn.isNotEmpty()) security.put("alpn", JSONArray(profile.alpn))
                JSONObject()
                    .put("network", "ws")
                    .put("security", "tls")
                    .put("tlsSettings", security)
                    .put("wsSettings", JSONObject().put("path", profile.path ?: "/").putOpt("host", profile.wsHost))
            }
            VlessTransport.TCP_REALITY -> JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put(
                    "realitySettings",
                    security
                        .put("publicKey", profile.publicKey)
                        .putOpt("shortId", profile.shortId)
                        .putOpt("spiderX", profile.spiderX)
                )
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }
}
