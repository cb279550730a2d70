/*
 * Wraps a Rule as one tab row in one of two closed cases, so a when over entries can be
 * exhaustive.
 */
package dev.linker.android

/**
 * One row of the rules tab: either a rule the app added or a rule already in the list.
 */
sealed interface RuleEntry {
    /**
     * Shared by both cases so searchRules reads line and policy without matching first.
     */
    val rule: Rule

    /** A rule the app added, with its index and the override it carries. */
    data class Added(val index: Int, override val rule: Rule, val override: String) : RuleEntry

    /** A rule already in the list, addressed by its position. */
    data class Own(val n: Int, override val rule: Rule) : RuleEntry
}
