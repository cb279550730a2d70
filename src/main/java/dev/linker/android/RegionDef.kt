/*
 * Maps a region code to localized names and a name-matching pattern.
 */
package dev.linker.android

internal class RegionDef(val code: String, val zh: String, val tw: String, val en: String, keys: String) {
    val keys = Regex(keys, RegexOption.IGNORE_CASE)
}
