/*
 * Immutable value pairing a Rule with an override string and an Int.
 */
package dev.linker.android

data class AddedRule(val rule: Rule, val override: String, val before: Int)
