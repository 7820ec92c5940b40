/*
 * VlessParser's rules: the two supported kinds (WS/TLS, TCP/REALITY) parse into the
 * fields a config needs, serverLabel gives the name or host:port, and every other key is rejected.
 */
package ru.elrelin.app.vpn.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.elrelin.app.TestHost

class VlessParserTest {
    /**
     * The cast throws when the result is Rejected, so a rejected key fails the test.
     */
    private fun parsed(uri: String) = (VlessParser.parse(uri) as VlessParseResult.Success).config

    @Test
    fun acceptsWsTlsAndTcpReality() {
        val ws = parsed(TestHost.wsKey(port = 8443, name = "Germany%20%D0%91", host = "a.example.com"))
        assertEquals(VlessTransport.WS_TLS, ws.transport)
        assertEquals(listOf(TestHost.UUID, "a.example.com", 8443), listOf(ws.uuid, ws.host, ws.port))
        assertEquals(listOf("www.gstatic.com", "/ws"), listOf(ws.sni, ws.path))
        assertEquals("Germany Б", ws.serverLabel())
        // A WS/TLS config has no REALITY public key, and the REALITY config below has no WS path.
        assertNull(ws.publicKey)

        val reality = parsed(TestHost.realityKey())
        assertEquals(VlessTransport.TCP_REALITY, reality.transport)
        assertEquals(listOf(TestHost.PUBLIC_KEY, "abcd", "chrome", "xtls-rprx-vision"),
            listOf(reality.publicKey, reality.shortId, reality.fingerprint, reality.flow))
        assertNull(reality.path)

        // No type means TCP; no name gives the endpoint as the label.
        val bare = parsed("vless://${TestHost.UUID}@[::1]:443?security=reality&pbk=${TestHost.PUBLIC_KEY}")
        assertEquals(VlessTransport.TCP_REALITY, bare.transport)
        assertEquals("[::1]:443", bare.serverLabel())
        assertEquals("127.0.0.1:443", parsed(TestHost.wsKey(name = "")).serverLabel())
    }

    @Test
    fun rejectsEverythingElse() {
        val ws = TestHost.wsKey()
        val reality = TestHost.realityKey()
        // Each entry changes one thing in a valid key, so a rejection points to that single
        // change.
        val bad = listOf(
            ws.replace("type=ws", "type=grpc"),
            ws.replace("security=tls", "security=none"),
            ws.replace("security=tls", "security=reality&pbk=${TestHost.PUBLIC_KEY}"),
            reality.replace("security=reality", "security=tls"),
            reality.replace("type=tcp", "type=ws"),
            reality.replace("pbk=${TestHost.PUBLIC_KEY}", ""),
            reality.replace("sid=abcd", "sid=xyz"),
            ws.replace("?", "?encryption=aes-128-gcm&"),
            ws.replace(TestHost.UUID, "not-a-uuid"),
            ws.replace(":443", ":0"),
            ws.replace(":443", ":65536"),
            ws.replace(":443", ""),
            ws.replace("127.0.0.1", "bad_host"),
            ws.replace("vless://", "vmess://"),
            ws.replace("%2Fws", "%zz"),
            "",
        )
        // The URI is the assertion message, so a failure names the key that was accepted.
        bad.forEach { assertTrue(it, VlessParser.parse(it) is VlessParseResult.Rejected) }
    }
}
