package dev.linker.android

/** One line entry. */
data class LineInfo(val name: String, val region: String, val source: String, val text: String)
