/*
 * Finds the country a server label names and gives its flag emoji and Russian country name. A
 * label names a country through a flag emoji, an upper-case ISO code as a separate word ("DE-1",
 * "NL Amsterdam") or the country's Russian or English name as whole words ("Германия",
 * "germany #2", "United States"). Anything else gives null.
 */
package ru.elrelin.app

import java.util.Locale

/** ISO code, Russian name, then other names in lower case (ё written as е). */
private val countries = listOf(
    listOf("RU", "Россия", "russia"),
    listOf("US", "США", "usa", "united states", "соединенные штаты"),
    listOf("GB", "Великобритания", "uk", "united kingdom", "britain", "england", "англия"),
    listOf("DE", "Германия", "germany"),
    listOf("NL", "Нидерланды", "netherlands", "holland", "голландия"),
    listOf("FR", "Франция", "france"),
    listOf("FI", "Финляндия", "finland"),
    listOf("SE", "Швеция", "sweden"),
    listOf("NO", "Норвегия", "norway"),
    listOf("DK", "Дания", "denmark"),
    listOf("PL", "Польша", "poland"),
    listOf("CZ", "Чехия", "czechia", "czech republic"),
    listOf("AT", "Австрия", "austria"),
    listOf("CH", "Швейцария", "switzerland"),
    listOf("IT", "Италия", "italy"),
    listOf("ES", "Испания", "spain"),
    listOf("PT", "Португалия", "portugal"),
    listOf("BE", "Бельгия", "belgium"),
    listOf("IE", "Ирландия", "ireland"),
    listOf("LU", "Люксембург", "luxembourg"),
    listOf("EE", "Эстония", "estonia"),
    listOf("LV", "Латвия", "latvia"),
    listOf("LT", "Литва", "lithuania"),
    listOf("RO", "Румыния", "romania"),
    listOf("BG", "Болгария", "bulgaria"),
    listOf("HU", "Венгрия", "hungary"),
    listOf("GR", "Греция", "greece"),
    listOf("CY", "Кипр", "cyprus"),
    listOf("RS", "Сербия", "serbia"),
    listOf("MD", "Молдова", "moldova"),
    listOf("UA", "Украина", "ukraine"),
    listOf("BY", "Беларусь", "belarus"),
    listOf("GE", "Грузия", "georgia"),
    listOf("AM", "Армения", "armenia"),
    listOf("AZ", "Азербайджан", "azerbaijan"),
    listOf("KZ", "Казахстан", "kazakhstan"),
    listOf("UZ", "Узбекистан", "uzbekistan"),
    listOf("KG", "Киргизия", "kyrgyzstan", "кыргызстан"),
    listOf("TR", "Турция", "turkey", "turkiye"),
    listOf("IL", "Израиль", "israel"),
    listOf("AE", "ОАЭ", "uae", "united arab emirates", "emirates"),
    listOf("IN", "Индия", "india"),
    listOf("SG", "Сингапур", "singapore"),
    listOf("HK", "Гонконг", "hong kong"),
    listOf("JP", "Япония", "japan"),
    listOf("KR", "Южная Корея", "south korea", "korea", "корея"),
    listOf("TW", "Тайвань", "taiwan"),
    listOf("CN", "Китай", "china"),
    listOf("VN", "Вьетнам", "vietnam"),
    listOf("TH", "Таиланд", "thailand"),
    listOf("MY", "Малайзия", "malaysia"),
    listOf("ID", "Индонезия", "indonesia"),
    listOf("AU", "Австралия", "australia"),
    listOf("CA", "Канада", "canada"),
    listOf("MX", "Мексика", "mexico"),
    listOf("BR", "Бразилия", "brazil"),
    listOf("AR", "Аргентина", "argentina"),
    listOf("ZA", "ЮАР", "south africa"),
)

/** Letters-only words of a text, separated and padded by single spaces. */
private fun words(text: String): String =
    text.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.joinToString(" ", " ", " ")

/** The text's words in lower case with ё as е, so names compare regardless of case. */
private fun folded(text: String): String = words(text.lowercase(Locale.ROOT).replace('ё', 'е'))

/** Each table country with its names already folded, built once on first use. */
private val foldedNames by lazy { countries.map { country -> country to country.drop(1).map(::folded) } }

/** The flag emoji of a two-letter ISO code: two regional indicator symbols. */
private fun flagOf(code: String): String = String(code.map { 0x1F1E6 + (it - 'A') }.toIntArray(), 0, 2)

/**
 * A flag emoji of an ISO country in the label wins (one outside the table is named through the
 * platform's Russian locale data); otherwise the first table country whose code or name the label
 * holds.
 */
internal fun locationFlag(label: String): LocationFlag? {
    val points = label.codePoints().toArray()
    for (i in 0 until points.size - 1) {
        if (points[i] in 0x1F1E6..0x1F1FF && points[i + 1] in 0x1F1E6..0x1F1FF) {
            val code = "${'A' + (points[i] - 0x1F1E6)}${'A' + (points[i + 1] - 0x1F1E6)}"
            if (code !in Locale.getISOCountries()) continue
            val name = countries.firstOrNull { it[0] == code }?.get(1)
                ?: Locale("", code).getDisplayCountry(Locale("ru"))
            return LocationFlag(flagOf(code), name)
        }
    }
    val original = words(label)
    val lower = folded(label)
    val (match, _) = foldedNames.firstOrNull { (country, names) ->
        " ${country[0]} " in original || names.any { it in lower }
    } ?: return null
    return LocationFlag(flagOf(match[0]), match[1])
}
