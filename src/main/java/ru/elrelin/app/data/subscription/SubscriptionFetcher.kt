/*
 * Downloads an HTTPS subscription and returns its VLESS links. One GET, as the privacy policy
 * describes: system DNS, no proxy, no redirects, no cache, no cookies, time limits and a bounded
 * body. The body holds one link per line, either plain or base64-encoded (standard or URL-safe
 * alphabet, padding optional); only links VlessParser accepts are kept, and a body without any
 * fails.
 */
package ru.elrelin.app.data.subscription

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import ru.elrelin.app.security.readBytesBounded
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser

object SubscriptionFetcher {
    private const val MAX_BODY = 256 * 1024

    /**
     * Fetches [url] (which must pass SubscriptionUrlPolicy) and returns the supported links in
     * body order. Throws IOException for a non-200 answer (a redirect included), an oversized body
     * or a body without a supported link.
     */
    fun fetch(url: String): List<String> {
        val target = requireNotNull(SubscriptionUrlPolicy.parse(url)) { "Unsupported subscription URL" }
        val connection = target.uri.toURL().openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            // No Cookie header is set and none is kept: the app installs no CookieHandler.
            connection.setRequestProperty("Cache-Control", "no-store")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Subscription HTTP failure")
            val bytes = connection.inputStream.use { it.readBytesBounded(MAX_BODY) }
            try {
                val body = String(bytes, Charsets.UTF_8)
                return (decodeBase64(body) ?: body).lines().map(String::trim)
                    .filter { VlessParser.parse(it) is VlessParseResult.Success }
                    .ifEmpty { throw IOException("No supported profiles in subscription") }
            } finally {
                bytes.fill(0)
            }
        } finally {
            connection.disconnect()
        }
    }

    // A plain body holds "://" and other characters outside the base64 alphabets, so it fails
    // here and is read as is.
    private fun decodeBase64(body: String): String? = runCatching {
        val compact = body.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(compact), Charsets.UTF_8)
    }.getOrNull()
}
