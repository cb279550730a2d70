/*
 * Holds one line's display fields for a grid row. info rebuilds a LineInfo from name, region,
 * source and text alone, leaving the display labels out.
 */
package dev.linker.android.ui

import dev.linker.android.LineInfo

/** One grid row. */
data class LineRow(
    val name: String,
    val title: String,
    val place: String,
    val flag: String,
    val region: String,
    val regionLabel: String,
    val source: String,
    val sourceLabel: String,
    val text: String,
) {
    val info: LineInfo get() = LineInfo(name, region, source, text)
}
