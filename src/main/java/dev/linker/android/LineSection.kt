package dev.linker.android

/**
 * A grouped slice of lines: [key] is the group header label, [lines] its members.
 */
data class LineSection<T>(val key: String, val lines: List<T>)
