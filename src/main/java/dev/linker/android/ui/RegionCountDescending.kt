/*
 * Sorts region keys by their counts, highest first, by looking up both counts and comparing them
 * in swapped order.
 */
package dev.linker.android.ui

// Orders region keys by their count, highest first.
class RegionCountDescending(
    private val regionCounts: Map<String, Int>,
) : Comparator<Any> {
    /**
     * Keys missing from the map give null, which sorts last.
     */
    override fun compare(
        a: Any,
        b: Any,
    ) = compareValues<Int>(
        regionCounts[b as String],
        regionCounts[a as String],
    )
}
