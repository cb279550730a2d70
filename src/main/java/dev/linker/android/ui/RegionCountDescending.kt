/*
 * Sorts region keys by their counts, highest first, by looking up both counts and comparing them
 * in swapped order.
 */
package dev.linker.android.ui

// Orders region keys by their count, highest first.
class RegionCountDescending(
    private val regionCounts: Map<String, Int>,
) : Comparator<String> {
    /**
     * Keys missing from the map give null, which sorts last.
     */
    override fun compare(
        a: String,
        b: String,
    ) = compareValues<Int>(
        regionCounts[b],
        regionCounts[a],
    )
}
