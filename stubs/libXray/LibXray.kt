/*
 * Stand-in for libXray.LibXray, the gomobile binding of the Xray core, which no registry serves.
 * It is not Xray and speaks no VLESS, TLS or REALITY. invoke answers the app's JSON requests
 * (xrayVersion, runXrayFromJSON, getXrayState, stopXray) from its own state. Running a config opens
 * its SOCKS5 inbounds (RFC 1928 with RFC 1929 username/password): one routed to the metrics tag
 * answers HTTP GET /debug/vars with the relayed byte counts; any other relays each CONNECT as plain
 * TCP to the server address:port of the first (default) outbound, counting the bytes both ways.
 * The TUN inbound, DNS settings and socket controllers are accepted and left unused.
 */
package libXray

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

object LibXray {
    private var core: Core? = null

    /** Answers {"success":true,"data":{...}} or {"success":false,"error":"..."}. */
    @JvmStatic
    @Synchronized
    fun invoke(request: String): String {
        val reply = JSONObject().put("success", true)
        try {
            val json = JSONObject(request)
            when (json.optString("method")) {
                "xrayVersion" -> reply.put("data", JSONObject().put("version", "0.0.0-stand-in"))
                "getXrayState" -> reply.put("data", JSONObject().put("running", core != null))
                "runXrayFromJSON" -> {
                    check(core == null) { "already running" }
                    core = Core(JSONObject(json.getString("configJSON")))
                }
                "stopXray" -> {
                    core?.close()
                    core = null
                }
                else -> error("unknown method")
            }
        } catch (e: Exception) {
            return JSONObject().put("success", false).put("error", e.message ?: e.javaClass.name).toString()
        }
        return reply.toString()
    }

    @JvmStatic
    fun registerDialerController(controller: DialerController) = Unit

    @JvmStatic
    fun registerListenerController(controller: DialerController) = Unit

    @JvmStatic
    fun setDNS(controller: DialerController, server: String) = Unit

    @JvmStatic
    fun resetDNS() = Unit
}

/** One running config: its open sockets and the default outbound's counters. */
private class Core(config: JSONObject) : Closeable {
    private val open: MutableSet<Closeable> = ConcurrentHashMap.newKeySet()
    private val acceptors: MutableSet<Thread> = ConcurrentHashMap.newKeySet()
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()
    private val outbound = config.getJSONArray("outbounds").getJSONObject(0)
    private val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)

    init {
        val metricsTag = config.optJSONObject("metrics")?.optString("tag")
        val rules = config.optJSONObject("routing")?.optJSONArray("rules")
        val inbounds = config.getJSONArray("inbounds")
        try {
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                if (inbound.optString("protocol") != "socks") continue
                val tag = inbound.optString("tag")
                val metrics = (0 until (rules?.length() ?: 0)).map { rules!!.getJSONObject(it) }.any { rule ->
                    val tags = rule.optJSONArray("inboundTag")
                    rule.optString("outboundTag") == metricsTag && (0 until (tags?.length() ?: 0)).any { tags!!.optString(it) == tag }
                }
                val account = inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0)
                val listener = ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName(inbound.getString("listen")))
                open += listener
                acceptors += thread(isDaemon = true, name = "stand-in $tag") {
                    while (true) {
                        val client = try { listener.accept() } catch (_: IOException) { break }
                        open += client
                        thread(isDaemon = true) { serve(client, account.getString("user"), account.getString("pass"), metrics) }
                    }
                }
            }
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun serve(client: Socket, user: String, pass: String, metrics: Boolean) {
        try {
            client.use {
                val input = DataInputStream(client.getInputStream())
                val output = client.getOutputStream()
                fun field() = String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.UTF_8)
                fun reply(code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
                check(input.readUnsignedByte() == 5)
                if (2.toByte() !in ByteArray(input.readUnsignedByte()).also(input::readFully)) {
                    output.write(byteArrayOf(5, -1))
                    return
                }
                output.write(byteArrayOf(5, 2))
                check(input.readUnsignedByte() == 1)
                val name = field()
                val authorized = field() == pass && name == user
                output.write(byteArrayOf(1, if (authorized) 0 else 1))
                if (!authorized) return
                val request = ByteArray(4).also(input::readFully)
                val addressLength = when (request[3].toInt()) { 1 -> 4; 3 -> input.readUnsignedByte(); 4 -> 16; else -> error("ATYP") }
                input.readFully(ByteArray(addressLength + 2))
                if (request[1].toInt() != 1) return reply(7)
                if (metrics) {
                    reply(0)
                    return counters(input, output)
                }
                val upstream = try {
                    Socket(server.getString("address"), server.getInt("port"))
                } catch (_: IOException) {
                    return reply(5)
                }
                upstream.use {
                    open += upstream
                    reply(0)
                    thread(isDaemon = true) {
                        copy(input, upstream.getOutputStream(), uplink)
                        runCatching { upstream.shutdownOutput() }
                    }
                    copy(upstream.getInputStream(), output, downlink)
                    open -= upstream
                }
            }
        } catch (_: Exception) {
        } finally {
            open -= client
        }
    }

    /** Answers one HTTP request: /debug/vars gives {"stats":{"outbound":{tag:{uplink,downlink}}}}. */
    private fun counters(input: InputStream, output: OutputStream) {
        val reader = input.bufferedReader(Charsets.US_ASCII)
        val found = reader.readLine().orEmpty().startsWith("GET /debug/vars ")
        while (!reader.readLine().isNullOrEmpty()) Unit
        val traffic = JSONObject().put("uplink", uplink.get()).put("downlink", downlink.get())
        val body = JSONObject()
            .put("stats", JSONObject().put("outbound", JSONObject().put(outbound.optString("tag"), traffic)))
            .toString().toByteArray(Charsets.UTF_8).takeIf { found } ?: ByteArray(0)
        val status = if (found) "200 OK" else "404 Not Found"
        output.write(
            "HTTP/1.0 $status\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n\r\n"
                .toByteArray(Charsets.US_ASCII) + body
        )
    }

    private fun copy(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(8_192)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                to.write(buffer, 0, read)
                counter.addAndGet(read.toLong())
            }
        } catch (_: IOException) {
        }
    }

    /**
     * The JDK releases a listener's port only once the thread blocked in accept has left it, so
     * stop waits for those threads: like Xray's stop, it returns with the ports free again.
     */
    override fun close() {
        open.forEach { runCatching { it.close() } }
        open.clear()
        acceptors.forEach { it.join(1_000) }
    }
}
