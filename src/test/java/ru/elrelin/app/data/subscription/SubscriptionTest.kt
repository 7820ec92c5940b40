/*
 * HTTPS subscriptions: SubscriptionUrlPolicy's accept and reject rules and host();
 * SubscriptionFetcher against a local HTTPS server (plain and base64 bodies, unsupported links
 * dropped, no-store request, a redirect refused, a body with no usable link failing); and
 * SubscriptionDownloader's refusal (vault unchanged) and consent paths.
 */
package ru.elrelin.app.data.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrelin.app.SubscriptionDownloader
import ru.elrelin.app.SubscriptionImportRejected
import ru.elrelin.app.TestHost
import ru.elrelin.app.TestHost.reply
import ru.elrelin.app.security.ProfileVault

/**
 * Exercises the subscription layer directly, without the UI: URL parsing, fetching from a local
 * HTTPS server, and the downloader that writes into ProfileVault. Every request the server handles
 * appends its Cache-Control and Cookie headers to a shared list, which lets the fetch test see
 * what the client sent. setUp resets the process state before each test, and tearDown stops the
 * server.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val links = listOf(TestHost.wsKey(name = "A"), TestHost.realityKey(name = "B"))
    /**
     * Two entries are appended per request, in order: the Cache-Control value, then the Cookie
     * value, each null when absent.
     */
    private val headers = mutableListOf<String?>()
    private val server = TestHost.httpsServer { exchange ->
        headers += exchange.requestHeaders.getFirst("Cache-Control")
        headers += exchange.requestHeaders.getFirst("Cookie")
        when (exchange.requestURI.path) {
            "/plain" -> exchange.reply(200, "# list\n${links[0]}\r\nvless://x@h:1?type=grpc\n${links[1]}\n")
            "/b64" -> exchange.reply(200, Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()))
            "/moved" -> {
                // The redirect target is the valid /plain list, so a fetch that followed it would
                // return links instead of throwing.
                exchange.responseHeaders.add("Location", "/plain")
                exchange.reply(302, "")
            }
            else -> exchange.reply(200, "hello\nvless://not-a-key\n")
        }
    }
    private fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    @Before
    fun setUp() = TestHost.newProcess()

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun urlPolicyAcceptsOnlyHttpsWithHostAndNoUserInfo() {
        // host() returns the host without scheme, port or query, and the second case shows the
        // scheme matched regardless of case.
        assertEquals("sub.example.com", SubscriptionUrlPolicy.parse("https://sub.example.com/s?token=x")?.host())
        assertEquals("sub.example.com", SubscriptionUrlPolicy.parse("HTTPS://sub.example.com:8443")?.host())
        // Rejected: plain http, ftp, a missing host, user info, no scheme, a space in the host,
        // and an address padded past 8192 characters; the URL is the assert message so a failure
        // names it.
        listOf(
            "http://sub.example.com/s", "ftp://sub.example.com/s", "https:///s", "https://u:p@sub.example.com/s",
            "sub.example.com/s", "https://sub example.com", "https://sub.example.com/" + "a".repeat(8192),
        ).forEach { assertNull(it, SubscriptionUrlPolicy.parse(it)) }
    }

    @Test
    fun fetchKeepsSupportedLinksAndRefusesRedirectsAndEmptyBodies() {
        assertEquals(links, SubscriptionFetcher.fetch(url("/plain")))
        // Checked right after the first fetch, so the list holds exactly that request's no-store
        // directive and its missing cookie.
        assertEquals(listOf("no-store", null), headers)
        assertEquals(links, SubscriptionFetcher.fetch(url("/b64")))
        assertThrows(IOException::class.java) { SubscriptionFetcher.fetch(url("/moved")) }
        assertThrows(IOException::class.java) { SubscriptionFetcher.fetch(url("/none")) }
    }

    @Test
    fun downloaderImportsOnlyWhenReplacingIsAllowed() {
        val vault = ProfileVault.get(ApplicationProvider.getApplicationContext<Context>())
        val local = TestHost.wsKey(port = 8443, name = "Local")
        vault.save(local)
        // The consent lambda returning false makes the downloader throw
        // SubscriptionImportRejected, and the vault keeps only the local key with no subscription
        // URL.
        assertThrows(SubscriptionImportRejected::class.java) {
            runBlocking { SubscriptionDownloader.importSubscription(vault, url("/b64")) { false } }
        }
        val kept = vault.loadCatalog()!!
        assertEquals(listOf(local), kept.entries.map { it.uri })
        assertNull(kept.subscriptionUrl)

        // With consent, the returned list puts the local server first, flagged as not from the
        // subscription, followed by A and B.
        val servers = runBlocking { SubscriptionDownloader.importSubscription(vault, url("/b64")) { true } }
        assertEquals(listOf("Local", "A", "B"), servers.map { it.label })
        assertEquals(listOf(false, true, true), servers.map { it.fromSubscription })
        assertEquals(listOf(local) + links, vault.loadCatalog()!!.entries.map { it.uri })
    }
}
