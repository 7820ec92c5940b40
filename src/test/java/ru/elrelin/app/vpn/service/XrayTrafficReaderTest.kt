/*
 * XrayTrafficReader: against the core stand-in running a session config from
 * XrayConfigBuilder.build (plus a SOCKS5 inbound that relays traffic to a local echo server), the
 * reader gets (received, transmitted) from the counters inbound with the session password and ends
 * at DONE; a wrong password fails and the reader stays at the SOCKS step.
 */
package ru.elrelin.app.vpn.service

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import libXray.LibXray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.elrelin.app.TestHost
import ru.elrelin.app.vpn.config.XrayConfigBuilder

@RunWith(RobolectricTestRunner::class)
class XrayTrafficReaderTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Before
    fun setUp() = TestHost.newProcess()

    @Test
    fun readsTheCountersWithTheSessionPassword() {
        // The upstream reads 10 bytes and answers 25, then closes.
        val echo = ServerSocket(0, 1, loopback)
        thread(isDaemon = true) {
            echo.accept().use { it.getInputStream().readNBytes(10); it.getOutputStream().write(ByteArray(25)) }
        }
        val (metrics, relay) = List(2) { ServerSocket(0, 1, loopback).use { it.localPort } }
        val config = JSONObject(XrayConfigBuilder.build(TestHost.wsKey(echo.localPort), 42, 1500, metrics, "pw"))
        config.getJSONArray("inbounds").put(JSONObject(
            """{"tag":"in","listen":"127.0.0.1","port":$relay,"protocol":"socks",
               "settings":{"auth":"password","accounts":[{"user":"u","pass":"p"}]}}"""
        ))
        assertTrue(JSONObject(LibXray.invoke(XrayConfigBuilder.runRequest(config.toString()))).getBoolean("success"))
        Socket(loopback, relay).use { socket ->
            val input = DataInputStream(socket.getInputStream())
            // Greeting, username/password, CONNECT 127.0.0.1:80 (the core relays to the key's server).
            socket.getOutputStream().write(byteArrayOf(5, 1, 2, 1, 1, 117, 1, 112, 5, 1, 0, 1, 127, 0, 0, 1, 0, 80))
            input.readFully(ByteArray(14))
            socket.getOutputStream().write(ByteArray(10))
            assertEquals(25, input.readBytes().size)
        }
        echo.close()

        val context = RuntimeEnvironment.getApplication()
        assertEquals(25L to 10L, XrayTrafficReader.read(context, metrics, "pw"))
        assertEquals(XrayTrafficReader.Stage.DONE, XrayTrafficReader.stage)
        assertThrows(IllegalArgumentException::class.java) { XrayTrafficReader.read(context, metrics, "wrong") }
        assertEquals(XrayTrafficReader.Stage.SOCKS, XrayTrafficReader.stage)
    }
}
