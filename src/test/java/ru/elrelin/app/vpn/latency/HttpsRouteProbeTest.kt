/*
 * HttpsRouteProbe: a probe through the core stand-in running XrayConfigBuilder's probe
 * config (SOCKS5 user "probe" and the secret) to a local TLS server for www.gstatic.com at the
 * key's address measures the time the server lets pass before its 204; a wrong secret, an
 * unprotected socket, an answer other than 204 and a time outside 1..10000 ms all fail.
 */
package ru.elrelin.app.vpn.latency

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import ru.elrelin.app.TestHost
import ru.elrelin.app.vpn.config.XrayConfigBuilder
import ru.elrelin.app.vpn.latency.HttpsRouteProbe.Stage

@RunWith(RobolectricTestRunner::class)
class HttpsRouteProbeTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The server blocks in take() on this queue once per connection, so each exchange that reaches
     * it needs one queued status line.
     */
    private val answers = LinkedBlockingQueue<String>()
    /**
     * Each entry holds the header lines of one request, up to the blank line.
     */
    private val requests = LinkedBlockingQueue<List<String>>()
    private lateinit var server: ServerSocket

    @Before
    fun setUp() {
        TestHost.newProcess()
        // This is a TLS listener on a free loopback port, made from TestHost.tls.
        server = TestHost.tls.serverSocketFactory.createServerSocket(0, 50, loopback)
        thread(isDaemon = true) {
            while (true) {
                // Once tearDown closes the server, accept throws and the loop ends.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                client.use {
                    val reader = it.getInputStream().bufferedReader(Charsets.US_ASCII)
                    requests += generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
                    // The host's part: time passes on the fake clock while the server answers.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(37))
                    it.getOutputStream().write("${answers.take()}\r\n\r\n".toByteArray())
                }
            }
        }
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun measuresThroughTheCoreAndRejectsFailures() {
        // Opening and closing a socket yields a free port for the core's SOCKS inbound.
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        val config = XrayConfigBuilder.buildProbe(TestHost.wsKey(server.localPort), port, "secret")
        assertTrue(JSONObject(LibXray.invoke(XrayConfigBuilder.runRequest(config))).getBoolean("success"))
        // protect answers the same flag for every socket, the clock is the fake elapsedRealtime,
        // and each reached stage is appended to stages.
        fun measure(secret: String = "secret", protect: Boolean = true, stages: MutableList<Stage> = mutableListOf()) =
            HttpsRouteProbe.measure(port, secret, { protect }, { SystemClock.elapsedRealtime() }, stages::add)

        answers += "HTTP/1.1 204 No Content"
        val stages = mutableListOf<Stage>()
        // 37 ms is exactly the server's fake-clock advance before its 204, so only that span is
        // measured.
        assertEquals(37L, measure(stages = stages))
        assertEquals(listOf(Stage.SOCKS, Stage.TLS, Stage.HTTP), stages)
        assertEquals(listOf("GET /generate_204 HTTP/1.1", "Host: www.gstatic.com"), requests.take().take(2))

        assertThrows(IllegalArgumentException::class.java) { measure(secret = "wrong") }
        assertThrows(IllegalArgumentException::class.java) { measure(protect = false) }
        answers += "HTTP/1.1 200 OK"
        assertThrows(IllegalArgumentException::class.java) { measure() }
        // measureResponse is called directly with a clock that reads 5 and then end. That gives 0
        // ms and 10001 ms, both just outside 1..10000.
        for (end in listOf(5L, 10_006L)) {
            val clock = listOf(5L, end).iterator()
            assertThrows(IllegalArgumentException::class.java) {
                val answer = "HTTP/1.1 204 \r\n".byteInputStream()
                HttpsRouteProbe.measureResponse(answer, ByteArrayOutputStream()) { clock.next() }
            }
        }
    }
}
