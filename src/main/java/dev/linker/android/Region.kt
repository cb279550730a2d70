/*
 * Maps proxy group names and country codes to a region label with a flag emoji and a localized
 * name. placeOf is the entry point: a valid two-letter country code goes through countryName and
 * flagOf, otherwise the name is scanned against the regions table. linkerLang picks which of the
 * table's name columns is shown.
 */
package dev.linker.android

import java.util.Locale

/**
 * Order matters: placeOf takes the first entry whose keys match, so an earlier entry wins when a
 * name hits several, and the HK entry's bare 港 is tried before all others.
 */
private val regions: List<RegionDef> = listOf(
    RegionDef("HK", "香港", "香港", "Hong Kong",
        "🇭🇰|\\bhk\\b|\\bhkg\\b|hong ?kong|香港|港"),
    RegionDef("TW", "台湾", "台灣", "Taiwan",
        "🇹🇼|\\btw\\b|\\btpe\\b|taiwan|hinet|台湾|台灣|台北"),
    RegionDef("JP", "日本", "日本", "Japan",
        "🇯🇵|\\bjp\\b|\\bnrt\\b|\\bhnd\\b|\\bkix\\b|japan|tokyo|osaka|日本|东京|東京|大阪"),
    RegionDef("SG", "新加坡", "新加坡", "Singapore",
        "🇸🇬|\\bsg\\b|singapore|新加坡|狮城"),
    RegionDef("KR", "韩国", "韓國", "Korea",
        "🇰🇷|\\bkr\\b|korea|seoul|韩国|首尔"),
    RegionDef("US", "美国", "美國", "United States",
        "🇺🇸|\\bus\\b|\\busa\\b|united states|america|los angeles|\\bla\\b|\\blax\\b|\\bsjc\\b|\\bsea\\b|\\bnyc\\b|san jose|seattle|new york|dallas|chicago|美国|洛杉矶|硅谷|西雅图|圣何塞"),
    RegionDef("GB", "英国", "英國", "United Kingdom",
        "🇬🇧|\\buk\\b|united kingdom|britain|london|英国|伦敦"),
    RegionDef("DE", "德国", "德國", "Germany",
        "🇩🇪|\\bde\\b|germany|frankfurt|berlin|德国|法兰克福"),
    RegionDef("FR", "法国", "法國", "France",
        "🇫🇷|\\bfr\\b|france|paris|法国|巴黎"),
    RegionDef("NL", "荷兰", "荷蘭", "Netherlands",
        "🇳🇱|\\bnl\\b|netherlands|amsterdam|荷兰"),
    RegionDef("CA", "加拿大", "加拿大", "Canada",
        "🇨🇦|\\bca\\b|canada|toronto|vancouver|加拿大"),
    RegionDef("AU", "澳大利亚", "澳洲", "Australia",
        "🇦🇺|\\bau\\b|australia|sydney|澳大利亚|澳洲|悉尼"),
    RegionDef("IN", "印度", "印度", "India",
        "🇮🇳|\\bin\\b|india|mumbai|印度"),
    RegionDef("TR", "土耳其", "土耳其", "Turkey",
        "🇹🇷|\\btr\\b|turkey|istanbul|土耳其"),
    RegionDef("RU", "俄罗斯", "俄羅斯", "Russia",
        "🇷🇺|\\bru\\b|russia|moscow|俄罗斯"),
)

/** The Linker language for a locale: "zh", "zh-TW", or "en". */
fun linkerLang(locale: Locale = Locale.getDefault()): String = when {
    // Any Chinese locale with the Hant script or a TW, HK or MO country gets traditional names;
    // zh_HK gives "zh-TW", zh_CN gives "zh".
    locale.language == "zh" ->
        if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-TW" else "zh"
    else -> "en"
}

/** The flag emoji for an ISO-3166 code (regional-indicator pair). */
fun flagOf(code: String): String =
    code.uppercase().map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")

/** A sensible display name for a region/country code. */
fun countryName(code: String, lang: String): String {
    // The code is upper-cased before lookup, so "jp" finds the JP entry.
    val def = regions.firstOrNull { it.code == code.uppercase() }
    if (def != null) return when (lang) {
        "zh" -> def.zh
        "zh-TW" -> def.tw
        else -> def.en
    }
    val loc = when (lang) {
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "zh-TW" -> Locale.TRADITIONAL_CHINESE
        else -> Locale.ENGLISH
    }
    // Codes outside the table use the JDK's display name; when that is empty the caller's code is
    // returned unchanged.
    val generic = Locale("", code.uppercase()).getDisplayCountry(loc)
    return generic.ifEmpty { code }
}

/**
 * Any two consecutive regional-indicator characters, i.e. one flag emoji.
 */
private val flagEmoji = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

/**
 * Resolve a proxy group name to its region label. A two-letter [country] code,
 * when given, decides the region (with [city] appended when it differs);
 * otherwise the name is matched against the region keywords.
 */
fun placeOf(name: String, lang: String, country: String? = null, city: String? = null): Place {
    // Flags are removed and whitespace collapsed for the title; if nothing remains the raw name is
    // kept.
    val cleaned = name.replace(flagEmoji, "").replace(Regex("\\s+"), " ").trim().ifEmpty { name }

    // Country code given — use country + city for the rollup name; keep the node title.
    if (country != null && Regex("^[A-Za-z]{2}$").matches(country)) {
        val cn = countryName(country, lang)
        // City is appended only when present and different: country "jp", city "Tokyo", lang "en"
        // gives "Japan · Tokyo".
        val display = if (city.isNullOrEmpty() || city == cn) cn else "$cn · $city"
        return Place(code = country.uppercase(), flag = flagOf(country), name = display, title = cleaned, fromBackend = true)
    }

    // Keyword fallback — strip stray separators so '-', '_', '|' don't block \b.
    val probe = name.replace(Regex("[-_|·]"), " ")
    // Matching uses the raw name, not cleaned, so a flag emoji in the name can still hit a table
    // entry's flag keyword.
    val def = regions.firstOrNull { it.keys.containsMatchIn(probe) }
    if (def == null) {
        val other = when (lang) { "zh" -> "其他地区"; "zh-TW" -> "其他地區"; else -> "Elsewhere" }
        // No keyword matched: an empty code and a globe marker signal an unknown region.
        return Place(code = "", flag = "🌐", name = other, title = cleaned, fromBackend = false)
    }
    val display = when (lang) { "zh" -> def.zh; "zh-TW" -> def.tw; else -> def.en }
    return Place(code = def.code, flag = flagOf(def.code), name = display, title = cleaned, fromBackend = false)
}
