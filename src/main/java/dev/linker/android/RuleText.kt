package dev.linker.android

/** What the rule column shows: the catch-all wording, or the rule's own text. */
sealed interface RuleText {
    data object EverythingElse : RuleText
    data class Text(val text: String) : RuleText
}
