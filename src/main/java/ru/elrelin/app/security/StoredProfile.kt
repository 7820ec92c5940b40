/*
 * One stored profile of the catalog: its ID, its VLESS URI and whether it came from the HTTPS
 * subscription. toString prints a fixed placeholder instead of the URI.
 */
package ru.elrelin.app.security

/**
 * Один профиль каталога. URI содержит секреты доступа и не попадает в toString.
 */
class StoredProfile(
    val id: String,
    val uri: String,
    val fromSubscription: Boolean
) {
    override fun toString() = "StoredProfile([redacted])"
}
