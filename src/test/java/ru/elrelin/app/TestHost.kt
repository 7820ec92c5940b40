/*
 * The host's part that tests share: every test starts as a new app process (keystore stand-in
 * installed, per-process singletons and the core stand-in empty), VLESS keys that point at local
 * servers, and one test certificate for www.gstatic.com, localhost and 127.0.0.1, trusted as the
 * JVM default, for local TLS and HTTPS servers.
 */
package ru.elrelin.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import libXray.LibXray
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.stubs.AndroidKeyStoreStub
import ru.elrelin.app.vpn.engine.AndroidVpnEngine

internal object TestHost {
    const val UUID = "11111111-2222-4333-8444-555555555555"
    const val PUBLIC_KEY = "SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc"

    /** Each test is a fresh app process: no vault or engine instance, no core running. */
    fun newProcess() {
        AndroidKeyStoreStub.install()
        for (owner in listOf(ProfileVault::class.java, AndroidVpnEngine::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        LibXray.invoke("""{"apiVersion":3,"method":"stopXray"}""")
        trustTestCertificate()
    }

    fun wsKey(port: Int = 443, name: String = "Germany", host: String = "127.0.0.1") =
        "vless://$UUID@$host:$port?type=ws&security=tls&sni=www.gstatic.com&path=%2Fws#$name"

    fun realityKey(port: Int = 443, name: String = "Netherlands", host: String = "127.0.0.1") =
        "vless://$UUID@$host:$port?type=tcp&security=reality&pbk=$PUBLIC_KEY&sid=abcd&sni=www.gstatic.com" +
            "&fp=chrome&flow=xtls-rprx-vision#$name"

    /** A self-signed certificate made once per JVM with the JDK's keytool. */
    val tls: SSLContext by lazy {
        val file = File.createTempFile("test-tls", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "test", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=www.gstatic.com", "-ext", "SAN=dns:www.gstatic.com,dns:localhost,ip:127.0.0.1",
            "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply {
            file.inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Clients that use the JVM defaults (the app's HTTPS calls) trust the test certificate. */
    fun trustTestCertificate() {
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    /** A local HTTPS server on 127.0.0.1 that answers every request with [handler]. */
    fun httpsServer(handler: (HttpExchange) -> Unit): HttpsServer =
        HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use(handler) }
            start()
        }

    fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    }
}
