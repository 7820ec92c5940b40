/*
 * Matches an app against a search query by case-insensitive substring checks on its label and
 * package name. A few brand queries expand into alias lists.
 */
package ru.elrelin.app

import java.util.Locale

fun matchesBypassApp(label: String, packageName: String, query: String): Boolean {
    // ё is folded to е so both spellings match. A blank query matches every app.
    val needle = query.trim().lowercase(Locale.ROOT).replace('ё', 'е')
    if (needle.isEmpty()) return true
    // Well-known brands match both their Cyrillic and Latin spellings.
    val aliases = when (needle) {
        "вк", "vk", "vkontakte" -> listOf("вк", "vk", "vkontakte")
        "яндекс", "yandex" -> listOf("яндекс", "yandex")
        "сбер", "sber", "сбербанк", "sberbank" -> listOf("сбер", "sber", "сбол", "sbol")
        else -> listOf(needle)
    }
    val normalizedLabel = label.lowercase(Locale.ROOT).replace('ё', 'е')
    val normalizedPackage = packageName.lowercase(Locale.ROOT)
    // For example, "VK" becomes "vk" and matches any package containing "vk".
    return aliases.any { normalizedLabel.contains(it) || normalizedPackage.contains(it) }
}
