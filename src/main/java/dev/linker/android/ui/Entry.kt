/*
 * Models grid entries as headings, single lines or paired cards. Each key is prefixed by its kind
 * (t:, l:, c:), so different kinds with equal names never share a key.
 */
package dev.linker.android.ui

/** Grid entry. */
internal sealed interface Entry {
    val key: String

    data class Title(val text: String) : Entry {
        override val key get() = "t:$text"
    }

    data class Line(val row: LineRow) : Entry {
        override val key get() = "l:${row.name}"
    }

    /** Two lines in one row; the second may be missing. */
    data class Cards(val a: LineRow, val b: LineRow?) : Entry {
        /**
         * The key uses only the first card's name, so two Cards with the same a share a key.
         */
        override val key get() = "c:${a.name}"
    }
}
