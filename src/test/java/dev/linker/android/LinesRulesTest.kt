/*
 * Checks the pure rules behind the Lines tab: arranging lines into sections, choosing filters,
 * ranking by speed, region chips, and turning names and codes into places and languages.
 * arrangeLines filters by query, region and source, groups by place or subscription or not at all,
 * and can sort by delay. speedRank gives every line a number to sort by, and regionChips decides
 * which regions show and how many fold away. placeOf, countryName, linkerLang and flagOf map
 * names, codes and locales to shown text.
 */
package dev.linker.android

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the Lines tab rests on: arranging, filters, speed rank, region chips and places. */
class LinesRulesTest {
    /**
     * Four lines: JP has two, US one, and one has an unknown region; two come from Work and two
     * are manual. The fourth value is the name in lower case.
     */
    private val lines = listOf(
        LineInfo("X", UNKNOWN_REGION, MANUAL_SOURCE, "x"),
        LineInfo("LA C", "US", "Work", "la c"),
        LineInfo("Tokyo A", "JP", MANUAL_SOURCE, "tokyo a"),
        LineInfo("Osaka B", "JP", "Work", "osaka b"),
    )

    /**
     * Passes the lines with an identity mapper and reduces each section to its key and line names,
     * so assertions compare plain pairs.
     */
    private fun arrange(
        query: String = "", region: String = ALL, source: String = ALL, grouping: LineGrouping = LineGrouping.Place,
        bySpeed: Boolean = false, delays: Map<String, Delay> = emptyMap(),
    ) = arrangeLines(lines, { it }, query, region, source, grouping, bySpeed, delays).map { s -> s.key to s.lines.map { it.name } }

    @Test
    fun arrangeFiltersGroupsAndSorts() {
        // Bigger places first, the unknown place last.
        assertEquals(listOf("JP" to listOf("Tokyo A", "Osaka B"), "US" to listOf("LA C"), "?" to listOf("X")), arrange())
        // The query is trimmed and matched without regard to case, and empty sections are dropped.
        assertEquals(listOf("JP" to listOf("Tokyo A")), arrange(query = " TOKYO "))
        // Only Work's lines stay, each still under its own place.
        assertEquals(listOf("US" to listOf("LA C"), "JP" to listOf("Osaka B")), arrange(source = "Work"))
        assertEquals(listOf("US" to listOf("LA C")), arrange(region = "US"))
        // A region no line has any more reads as all.
        assertEquals(arrange(), arrange(region = "EU"))
        // Grouped by subscription, the sections are keyed by source, manual first, each keeping
        // the lines' order.
        assertEquals(listOf(MANUAL_SOURCE to listOf("X", "Tokyo A"), "Work" to listOf("LA C", "Osaka B")), arrange(grouping = LineGrouping.Subscription))
        // With no match and no grouping, the result has no sections at all rather than one empty
        // section.
        assertEquals(emptyList<Any>(), arrange(query = "zzz", grouping = LineGrouping.None))
        val delays = mapOf("LA C" to Delay(300, null), "Tokyo A" to Delay(null, "refused"), "Osaka B" to Delay(80, null))
        // By speed in one unnamed section: 80 ms, then 300 ms, then untested X, then Tokyo A,
        // which failed.
        assertEquals(listOf("" to listOf("Osaka B", "LA C", "X", "Tokyo A")), arrange(grouping = LineGrouping.None, bySpeed = true, delays = delays))
    }

    @Test
    fun filtersRanksAndChips() {
        // A filter that is still among the options stays; one that is not falls back to ALL.
        assertEquals("US", activeFilter("US", listOf("JP", "US")))
        assertEquals(ALL, activeFilter("EU", listOf("JP")))
        // A measured delay ranks as its milliseconds; no record or no delay ranks 1_000_000_000;
        // any error ranks 10_000_000_000, even with a 5 ms delay, so failures sort after untested
        // lines.
        assertEquals(
            listOf(80L, 1_000_000_000L, 1_000_000_000L, 10_000_000_000L),
            listOf(Delay(80, null), null, Delay(null, null), Delay(5, "conn.refused")).map(::speedRank),
        )
        // Five chips show by count (JP 5, SG 4, DE 3, FR 2, US 1); GB and "?" fold away, giving
        // the 2.
        val counts = mapOf("?" to 9, "US" to 1, "JP" to 5, "SG" to 4, "DE" to 3, "FR" to 2, "GB" to 1)
        assertEquals(listOf("JP", "SG", "DE", "FR", "US") to 2, regionChips(counts, ALL))
        // A chosen region behind the fold stays visible.
        assertEquals(listOf("JP", "SG", "DE", "FR", "US", "?") to 1, regionChips(counts, "?"))
        // With fewer regions than the fold, all show, biggest first, and none are folded.
        assertEquals(listOf("JP", "US") to 0, regionChips(mapOf("US" to 1, "JP" to 2), "US"))
    }

    @Test
    fun placesNamesAndLanguages() {
        // The code is matched in either case, the city follows the country, the flag and extra
        // space leave the name, and the last field is true when a given code was used.
        assertEquals(Place("JP", "🇯🇵", "Japan · Osaka", "Node 1", true), placeOf("🇯🇵 Node  1", "en", "jp", "Osaka"))
        assertEquals("日本", placeOf("x", "zh", "JP", "日本").name)
        // Keywords: separators don't block a word, a flag is a keyword, a bad code falls back to them.
        assertEquals(Place("HK", "🇭🇰", "香港", "hk-01", false), placeOf("hk-01", "zh-TW"))
        assertEquals(Place("SG", "🇸🇬", "Singapore", "Node", false), placeOf("🇸🇬 Node", "en"))
        assertEquals(Place("US", "🇺🇸", "United States", "LAX|02", false), placeOf("LAX|02", "en", country = "USA"))
        // A name with no place keyword and no code gives an empty code, a globe and "Elsewhere".
        assertEquals(Place("", "🌐", "Elsewhere", "Node", false), placeOf("Node", "en"))
        assertEquals("韓國", countryName("kr", "zh-TW"))
        assertEquals("Brazil", countryName("BR", "en"))
        // Mainland Chinese maps to zh, Taiwan, Hong Kong and Traditional script to zh-TW, and
        // other languages to en.
        assertEquals(
            listOf("zh", "zh-TW", "zh-TW", "zh-TW", "en"),
            listOf("zh-CN", "zh-TW", "zh-HK", "zh-Hant", "ja-JP").map { linkerLang(Locale.forLanguageTag(it)) },
        )
        assertEquals("🇯🇵", flagOf("jp"))
    }
}
