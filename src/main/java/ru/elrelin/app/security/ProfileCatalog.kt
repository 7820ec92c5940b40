/*
 * Holds a read-only copy of stored profiles plus the selected ID, and toString prints a fixed
 * placeholder instead of the entries.
 */
package ru.elrelin.app.security

import java.util.Collections

/**
 * Локальный каталог профилей. Адреса серверов считаются
 * чувствительными данными: toString не раскрывает содержимое.
 */
class ProfileCatalog(
    entries: List<StoredProfile>,
    val selectedId: String,
    val subscriptionUrl: String? = null
) {
    val entries: List<StoredProfile> = Collections.unmodifiableList(entries.toList())
    /**
     * Throws when no entry has selectedId, because the constructor does not check it.
     */
    val selected: StoredProfile get() = entries.first { it.id == selectedId }
    override fun toString() = "ProfileCatalog([redacted])"
}
