/*
 * Converts a profile catalog to and from prefixed JSON text, and builds new catalogs for local and
 * subscription edits. Every URI must pass the VLESS parser check on each path. decode enforces the
 * rules on profile count, ID format, unique IDs, the selection and the subscription source. Text
 * without the prefix is read as a single legacy profile. encode ends by decoding its own output,
 * so anything it returns can be read back by decode.
 */
package ru.elrelin.app.security

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser

object ProfileCatalogCodec {
    // Префикс формата каталога; данные без него — одиночный профиль прежней версии.
    private const val PREFIX = "VPN-DESHI-CATALOG/1\n"
    const val MAX_PROFILES = 64

    fun encode(catalog: ProfileCatalog): String {
        require(catalog.entries.size in 1..MAX_PROFILES)
        val array = JSONArray()
        catalog.entries.forEach { entry ->
            checkUri(entry.uri)
            array.put(JSONObject()
                .put("id", entry.id)
                .put("uri", entry.uri)
                .put("subscription", entry.fromSubscription))
        }
        val json = JSONObject()
            .put("profiles", array)
            .put("selected", catalog.selectedId)
        catalog.subscriptionUrl?.let { json.put("source", it) }
        val encoded = PREFIX + json
        // Результат должен читаться обратно без ошибок.
        decode(encoded)
        return encoded
    }

    fun decode(plain: String): ProfileCatalog {
        if (!plain.startsWith(PREFIX)) {
            // Один VLESS-блоб прежней версии становится каталогом на одном профиле.
            checkUri(plain)
            val entry = StoredProfile("local-legacy", plain, false)
            return ProfileCatalog(listOf(entry), entry.id)
        }

        val json = JSONObject(plain.removePrefix(PREFIX))
        val profiles = json.getJSONArray("profiles")
        require(profiles.length() in 1..MAX_PROFILES) { "Invalid profile count" }
        val entries = (0 until profiles.length()).map { index ->
            val obj = profiles.getJSONObject(index)
            val id = obj.getString("id")
            // IDs are 1 to 64 ASCII letters, digits, underscores or hyphens, so the 36-character
            // UUIDs from addLocal fit.
            require(id.matches(Regex("[a-zA-Z0-9_-]{1,64}"))) { "Invalid local ID" }
            val uri = obj.getString("uri")
            checkUri(uri)
            StoredProfile(id, uri, obj.optBoolean("subscription", false))
        }
        require(entries.map { it.id }.distinct().size == entries.size) { "Duplicate local IDs" }
        val selectedId = json.getString("selected")
        require(entries.any { it.id == selectedId }) { "Missing selection" }
        val source = if (json.has("source") && !json.isNull("source")) json.getString("source") else null
        require(source == null || source.length <= 8192) { "Invalid subscription metadata" }
        // Subscription-flagged entries need a source URL, while purely local catalogs may have
        // none.
        require(entries.none { it.fromSubscription } || source != null) { "Missing subscription metadata" }
        return ProfileCatalog(entries, selectedId, source)
    }

    fun addLocal(current: ProfileCatalog?, uri: String): ProfileCatalog {
        checkUri(uri)
        val entries = current?.entries.orEmpty()
        // Adding a URI that is already stored only selects its existing entry, so no duplicate is
        // created and the limit is not checked.
        entries.firstOrNull { it.uri == uri }?.let {
            return ProfileCatalog(entries, it.id, current?.subscriptionUrl)
        }
        require(entries.size < MAX_PROFILES) { "Profile limit reached" }
        val entry = StoredProfile(UUID.randomUUID().toString(), uri, false)
        return ProfileCatalog(entries + entry, entry.id, current?.subscriptionUrl)
    }

    fun removeLocal(current: ProfileCatalog, id: String): ProfileCatalog {
        // Removing the only profile is rejected, so this path never yields an empty catalog.
        require(current.entries.size > 1) { "Last profile requires full deletion" }
        val target = current.entries.firstOrNull { it.id == id } ?: error("Unknown local ID")
        require(!target.fromSubscription) { "Subscription profile cannot be removed individually" }
        val entries = current.entries.filterNot { it.id == id }
        // If the removed entry was selected, the selection falls to the first remaining entry.
        val selected = if (current.selectedId == id) entries.first().id else current.selectedId
        return ProfileCatalog(entries, selected, current.subscriptionUrl)
    }

    fun replaceSubscription(
        current: ProfileCatalog?,
        uris: List<String>,
        url: String
    ): ProfileCatalog {
        require(uris.isNotEmpty() && url.length in 1..8192)
        uris.forEach(::checkUri)
        val existing = current?.entries.orEmpty()
        val local = existing.filterNot { it.fromSubscription }
        // Keyed by URI so that a URI the subscription still offers keeps its old ID, which keeps
        // the selection stable across refreshes.
        val previous = existing.associateBy { it.uri }
        // URIs already stored locally are skipped, so local [A] with uris [A, B, B] gives entries
        // [A (local), B (subscription)].
        val fresh = uris.distinct().filter { uri -> local.none { it.uri == uri } }.map { uri ->
            StoredProfile(previous[uri]?.id ?: UUID.randomUUID().toString(), uri, true)
        }
        val entries = local + fresh
        // Old subscription entries are dropped, so only the local entries plus the fresh ones must
        // fit in 64.
        require(entries.size in 1..MAX_PROFILES) { "Profile limit reached" }
        // Keeps the old selection if its ID survives, otherwise picks the first fresh entry,
        // otherwise the first local one.
        val selected = current?.selectedId?.takeIf { id -> entries.any { it.id == id } }
            ?: fresh.firstOrNull()?.id
            ?: entries.first().id
        return ProfileCatalog(entries, selected, url)
    }

    private fun checkUri(uri: String) {
        require(VlessParser.parse(uri) is VlessParseResult.Success) { "Invalid stored profile" }
    }
}
