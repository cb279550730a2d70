package dev.linker.android

/**
 * The engine's rule list plus the rules the app added.
 */
data class RuleList(val rules: List<Rule>, val added: List<AddedRule>)
