/*
 * Parses the version reply and returns Available only for a successful reply with a plausible
 * version string.
 */
package ru.elrelin.app.vpn.engine

import org.json.JSONObject

object NativeVersionResponse {
    /**
     * The version must start with a digit and be 1 to 64 characters long; "1.8.24" passes and
     * "v1.8" fails.
     */
    private val version = Regex("[0-9][0-9A-Za-z.+_-]{0,63}")

    fun parse(raw: String): NativeCoreVersion =
        try {
            if (raw.length > 4_096) return NativeCoreVersion.Unavailable
            val response = JSONObject(raw)
            // Only a boolean true passes this check; the string "true" does not.
            if (response.opt("success") != true) return NativeCoreVersion.Unavailable
            val data = response.optJSONObject("data")
            val value = data?.opt("version") as? String ?: return NativeCoreVersion.Unavailable
            value
                .takeIf(version::matches)
                ?.let(NativeCoreVersion::Available)
                ?: NativeCoreVersion.Unavailable
        } catch (_: Exception) {
            NativeCoreVersion.Unavailable
        }
}
