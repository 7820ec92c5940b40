/*
 * Decides whether a typed subscription address may be fetched: an https URL of at most 8192
 * characters with a host and without user info. The accepted form offers the host, which the
 * import dialog shows in clear; printing it never shows the URL, which may carry a token.
 */
package ru.elrelin.app.data.subscription

import java.net.URI

object SubscriptionUrlPolicy {
    /** An address the policy accepted. */
    class SubscriptionUrl internal constructor(val uri: URI) {
        /** The host the request goes to, e.g. "sub.example.com". */
        fun host(): String = uri.host

        override fun toString() = "SubscriptionUrl([redacted])"
    }

    /** The accepted address, or null when [url] is not an HTTPS address the app may fetch. */
    fun parse(url: String): SubscriptionUrl? {
        if (url.length > 8192) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return SubscriptionUrl(uri).takeIf {
            uri.scheme.equals("https", ignoreCase = true) && uri.host != null && uri.rawUserInfo == null
        }
    }
}
