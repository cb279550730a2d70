/*
 * Maps each grouping choice to a short stored string and back.
 */
package dev.linker.android

/**
 * Line-grouping strategy.
 *
 * [key] is the stable persisted value; [of] maps it back
 * (unknown or null → [Place]).
 */
enum class LineGrouping(val key: String) {
    Place("place"), Subscription("sub"), None("none");

    companion object {
        /**
         * The match is exact and case-sensitive, so "sub" gives Subscription while "Sub" gives
         * Place.
         */
        fun of(key: String?): LineGrouping = entries.firstOrNull { it.key == key } ?: Place
    }
}
