/*
 * Times an HTTPS request sent through a local SOCKS5 proxy on 127.0.0.1. measure passes a fresh
 * socket to protect before connecting, then socksConnect authenticates and connects to the fixed
 * host. The connection is wrapped in TLS, and measureResponse times a generate_204 request up to
 * its status line. A bad byte, a reply code or a time out of range throws through require or error
 * instead of returning, and stage reports each of the SOCKS, TLS and HTTP steps as it begins.
 */
package ru.elrelin.app.vpn.latency

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object HttpsRouteProbe {
    enum class Stage { PROFILE, NETWORK, CONFIG, NATIVE, SOCKS, TLS, HTTP }

    private const val HOST = "www.gstatic.com"

    /**
     * read returns -1 at end of stream, which fails the require, so a closed connection throws
     * instead of yielding a value.
     */
    fun readByte(input: InputStream): Int =
        input.read().also { require(it >= 0) }

    fun statusLine(input: InputStream): String {
        val chars = mutableListOf<Byte>()
        // At most 256 bytes are read, each must be CR or printable ASCII, and the line must end in
        // CR LF, with the CR dropped from the result.
        repeat(256) {
            val byte = readByte(input)
            if (byte == 10) {
                require(chars.lastOrNull() == 13.toByte())
                return String(chars.dropLast(1).toByteArray(), Charsets.US_ASCII)
            }
            require(byte in 13..126)
            chars += byte.toByte()
        }
        error("Response limit")
    }

    fun is204(line: String): Boolean =
        Regex("HTTP/1\\.[01] 204(?: .*)?").matches(line)

    fun measureResponse(input: InputStream, output: OutputStream, clock: () -> Long): Long {
        val request = "GET /generate_204 HTTP/1.1\r\nHost: www.gstatic.com\r\nConnection: close\r\n\r\n"
            .toByteArray(Charsets.US_ASCII)
        val start = clock()
        output.write(request)
        output.flush()
        require(is204(statusLine(input)))
        // The time covers the write through the parsed status line and must lie in 1 to 10000
        // clock units.
        return (clock() - start).also { require(it in 1..10_000) }
    }

    // SOCKS5 with user and password, then CONNECT to the destination given as ATYP, address, port.
    fun socksConnect(socket: Socket, user: String, password: String, destination: ByteArray) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        output.write(byteArrayOf(5, 1, 2))
        output.flush()
        require(readByte(input) == 5 && readByte(input) == 2)
        val name = user.toByteArray(Charsets.US_ASCII)
        val pass = password.toByteArray(Charsets.US_ASCII)
        output.write(byteArrayOf(1, name.size.toByte()) + name + byteArrayOf(pass.size.toByte()) + pass)
        output.flush()
        require(readByte(input) == 1 && readByte(input) == 0)
        output.write(byteArrayOf(5, 1, 0) + destination)
        output.flush()
        require(readByte(input) == 5 && readByte(input) == 0 && readByte(input) == 0)
        // Skip the bound address and port of the SOCKS reply
        val atyp = readByte(input)
        // The bound address is 4 bytes for IPv4, a length-prefixed name for a domain, or 16 bytes
        // for IPv6, plus 2 port bytes, so an IPv4 reply skips 6 bytes.
        val boundLength = when (atyp) { 1 -> 4; 3 -> readByte(input); 4 -> 16; else -> error("SOCKS reply") } + 2
        repeat(boundLength) { readByte(input) }
    }

    fun measure(
        port: Int,
        password: String,
        protect: (Socket) -> Boolean,
        clock: () -> Long,
        stage: (Stage) -> Unit = {}
    ): Long {
        stage(Stage.SOCKS)
        Socket().use { socket ->
            socket.bind(InetSocketAddress("127.0.0.1", 0))
            require(protect(socket))
            socket.soTimeout = 4_000
            socket.connect(InetSocketAddress("127.0.0.1", port), 4_000)
            val host = HOST.toByteArray(Charsets.US_ASCII)
            // Destination uses address type 3 (domain): the host length, the host bytes, then port
            // 443 as the bytes 1 and 0xBB.
            socksConnect(socket, "probe", password, byteArrayOf(3, host.size.toByte()) + host + byteArrayOf(1, 0xBB.toByte()))
            stage(Stage.TLS)
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(socket, HOST, 443, true) as SSLSocket
            tls.use { secure ->
                secure.soTimeout = 4_000
                secure.sslParameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                secure.startHandshake()
                stage(Stage.HTTP)
                return measureResponse(secure.inputStream, secure.outputStream, clock)
            }
        }
    }
}
