/*
 * XrayConfigBuilder: for each supported key kind the session config carries what a core
 * needs (the VLESS outbound with its WS+TLS or TCP+REALITY stream, the TUN inbound on the given
 * descriptor and MTU, DNS 1.1.1.1, the loopback password-protected counters inbound routed to the
 * metrics handler with outbound stats on, logs off); the probe config puts the same outbound behind
 * a loopback SOCKS5 inbound for user "probe" with no TUN; runRequest wraps a config for libXray.
 */
package ru.elrelin.app.vpn.config

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrelin.app.TestHost

/**
 * Robolectric supplies a working org.json; Android's stubbed classes in plain JVM unit tests
 * throw.
 */
@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    private fun assertSocks(inbound: JSONObject, port: Int, user: String, pass: String) {
        assertEquals(listOf("socks", "127.0.0.1", port),
            listOf(inbound["protocol"], inbound["listen"], inbound["port"]))
        val settings = inbound.getJSONObject("settings")
        val account = settings.getJSONArray("accounts").objects().single()
        assertEquals(listOf("password", user, pass), listOf(settings["auth"], account["user"], account["pass"]))
    }

    @Test
    fun sessionAndProbeConfigsForEachKeyKind() {
        for (key in listOf(TestHost.wsKey(port = 8443), TestHost.realityKey(port = 8443))) {
            // Arguments: TUN descriptor 42, MTU 1400, counters port 10085 and counters password
            // "pw".
            val config = JSONObject(XrayConfigBuilder.build(key, 42, 1400, 10085, "pw"))
            assertEquals("none", config.getJSONObject("log")["loglevel"])
            // single() on each side of the partition requires exactly one TUN inbound and exactly
            // one other inbound.
            val (tun, others) = config.getJSONArray("inbounds").objects().partition { it["protocol"] == "tun" }
            val tunSettings = tun.single().getJSONObject("settings")
            assertEquals(listOf(42, 1400), listOf(tunSettings["fd"], tunSettings["mtu"]))
            val counters = others.single()
            assertSocks(counters, 10085, "metrics", "pw")
            val metricsTag = config.getJSONObject("metrics").getString("tag")
            // Exactly one routing rule sends traffic to the metrics tag, and its only inbound is
            // the counters inbound.
            val toMetrics = config.getJSONObject("routing").getJSONArray("rules").objects()
                .single { it["outboundTag"] == metricsTag }
            assertEquals(listOf(counters["tag"]), toMetrics.getJSONArray("inboundTag").strings())
            assertEquals(listOf("1.1.1.1"), config.getJSONObject("dns").getJSONArray("servers").strings())
            assertTrue(config.has("stats"))
            val system = config.getJSONObject("policy").getJSONObject("system")
            // Both uplink and downlink outbound stats must be enabled for the counters to report
            // traffic.
            assertTrue(system.getBoolean("statsOutboundUplink") && system.getBoolean("statsOutboundDownlink"))

            // The VLESS proxy outbound is expected first in the outbounds array.
            val proxy = config.getJSONArray("outbounds").getJSONObject(0)
            assertEquals(listOf("proxy", "vless"), listOf(proxy["tag"], proxy["protocol"]))
            val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            val user = server.getJSONArray("users").getJSONObject(0)
            assertEquals(listOf("127.0.0.1", 8443, TestHost.UUID, "none"),
                listOf(server["address"], server["port"], user["id"], user["encryption"]))
            val stream = proxy.getJSONObject("streamSettings")
            // The key's type decides which stream settings are checked: WS with TLS, or TCP with
            // REALITY and the vision flow.
            if (key.contains("type=ws")) {
                assertEquals(listOf("ws", "tls"), listOf(stream["network"], stream["security"]))
                assertEquals("www.gstatic.com", stream.getJSONObject("tlsSettings")["serverName"])
                assertEquals("/ws", stream.getJSONObject("wsSettings")["path"])
            } else {
                assertEquals(listOf("tcp", "reality", "xtls-rprx-vision"),
                    listOf(stream["network"], stream["security"], user["flow"]))
                val reality = stream.getJSONObject("realitySettings")
                assertEquals(listOf("www.gstatic.com", "chrome", TestHost.PUBLIC_KEY, "abcd"),
                    listOf(reality["serverName"], reality["fingerprint"], reality["publicKey"], reality["shortId"]))
            }

            val probe = JSONObject(XrayConfigBuilder.buildProbe(key, 1080, "secret"))
            assertSocks(probe.getJSONArray("inbounds").objects().single(), 1080, "probe", "secret")
            // Equal serialized outbounds mean the probe uses the same proxy outbound as the
            // session.
            assertEquals(config.getJSONArray("outbounds").toString(), probe.getJSONArray("outbounds").toString())
        }
        val request = JSONObject(XrayConfigBuilder.runRequest("{\"log\":{}}"))
        // apiVersion 3 and method runXrayFromJSON wrap the config string unchanged in configJSON.
        assertEquals(listOf(3, "runXrayFromJSON", "{\"log\":{}}"),
            listOf(request["apiVersion"], request["method"], request["configJSON"]))
        // No config without a supported key or a counters port.
        assertThrows(IllegalArgumentException::class.java) {
            // A gRPC key has no supported transport, so even the probe config is refused.
            XrayConfigBuilder.buildProbe(TestHost.wsKey().replace("type=ws", "type=grpc"), 1080, "s")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A null counters port is refused for the session config.
            XrayConfigBuilder.build(TestHost.wsKey(), 42, 1400, null, "pw")
        }
    }
}
