/*
 * Reads the core's byte counters over loopback: a SOCKS5 connection to the config's counters
 * inbound (user "metrics", the session password), then HTTP GET /debug/vars from Xray's metrics
 * handler, whose stats.outbound.proxy holds the downlink (received) and uplink (transmitted) bytes.
 */
package ru.elrelin.app.vpn.service

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject
import ru.elrelin.app.vpn.latency.HttpsRouteProbe.socksConnect
import ru.elrelin.app.vpn.latency.HttpsRouteProbe.statusLine

internal object XrayTrafficReader {
  /** Step a read has reached; a failed read stays at the step that failed. */
  enum class Stage { IDLE, SOCKS, HTTP, PARSE, DONE }

  @Volatile
  var stage = Stage.IDLE
    private set

  /** The socket of the read in progress, closed by [cancel]. */
  @Volatile
  private var socket: Socket? = null

  /**
   * Blocking read with 2-second socket timeouts; returns (received, transmitted). The context is
   * not needed for a loopback read.
   */
  @Suppress("UNUSED_PARAMETER")
  fun read(context: Context, port: Int, password: String): Pair<Long, Long> {
    stage = Stage.SOCKS
    Socket().use { connection ->
      socket = connection
      try {
        connection.soTimeout = 2_000
        connection.connect(InetSocketAddress("127.0.0.1", port), 2_000)
        // Any destination reaches the metrics handler: the config routes the whole inbound there.
        socksConnect(connection, "metrics", password, byteArrayOf(1, 127, 0, 0, 1, 0, 80))
        val input = connection.getInputStream()
        val output = connection.getOutputStream()
        stage = Stage.HTTP
        // HTTP/1.0 keeps the body unchunked and ends it by closing the connection.
        output.write("GET /debug/vars HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".toByteArray(Charsets.US_ASCII))
        require(Regex("HTTP/1\\.[01] 200(?: .*)?").matches(statusLine(input)))
        while (statusLine(input).isNotEmpty()) Unit
        val body = input.readBytes()
        stage = Stage.PARSE
        val proxy = JSONObject(String(body, Charsets.UTF_8)).getJSONObject("stats")
          .optJSONObject("outbound")?.optJSONObject("proxy")
        val counters = (proxy?.optLong("downlink") ?: 0L) to (proxy?.optLong("uplink") ?: 0L)
        stage = Stage.DONE
        return counters
      } finally {
        socket = null
      }
    }
  }

  /** Closes the socket of a read in progress, which then fails; no effect when none runs. */
  fun cancel() {
    socket?.close()
  }
}
