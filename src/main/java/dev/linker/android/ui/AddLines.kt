package dev.linker.android.ui

/** Add-lines states. */
sealed interface AddLines {
    /** Import a subscription URL. */
    data class Sub(val url: String = "") : AddLines

    /** Paste lines. */
    data object Paste : AddLines
}
