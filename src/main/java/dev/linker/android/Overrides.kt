/*
 * Builds override lists from JSON and derives views from them. These are per-scope summaries,
 * subscription scopes with no matching subscription, each override's status, and the file's own
 * rules with override-added rules merged into place.
 */
package dev.linker.android

import org.json.JSONObject

/** Scope of the override shared across everything. */
const val SCOPE_ALL = "all"

/** Scope prefix for an override attached to one subscription. */
const val SCOPE_SUB = "subscription:"

/** The overrides listed under `overrides`. */
fun parseOverrides(o: JSONObject): List<Override> =
    o.optJSONArray("overrides").objects().map(Override::parse)

/**
 * One scope's summary, summed from the override list.
 * `null` when the scope has no override.
 */
fun overrideScope(all: List<Override>, scope: String): OverrideScope? {
    val matching = all.filter { it.scope == scope }
    // Null rather than an all-zero summary, so callers can tell a scope with no overrides apart.
    if (matching.isEmpty()) return null
    return OverrideScope(
        scope = scope,
        count = matching.size,
        off = matching.count { !it.enabled },
        warnings = matching.any { it.warnings.isNotEmpty() },
    )
}

/**
 * Subscription names that overrides are scoped to but that are not in
 * [subscriptions], without duplicates.
 */
fun orphanScopes(all: List<Override>, subscriptions: List<String>): List<String> =
    all.map(Override::scope)
        .filter { it.startsWith(SCOPE_SUB) && it.removePrefix(SCOPE_SUB) !in subscriptions }
        .distinct()
        .map { it.removePrefix(SCOPE_SUB) }

/**
 * Because of the check order, a disabled override reads Off even when it is inactive or empty.
 * Only an enabled, active override with ops yields Ops.
 */
fun overrideStatus(o: Override): OverrideStatus {
    val total = o.rules + o.nodes + o.groups
    return when {
        !o.enabled -> OverrideStatus.Off
        !o.active -> OverrideStatus.Inactive
        total == 0 -> OverrideStatus.Nothing
        else -> OverrideStatus.Ops(o.rules, o.nodes, o.groups)
    }
}

// ---- the list in place -----------------------------------------------------

/** The file's own rules plus the rules that overrides add. */
fun parseRuleList(o: JSONObject): RuleList =
    RuleList(
        rules = parseRules(o),
        added = o.optJSONArray("overrides").objects().map {
            // A missing before reads as 0, which places the rule ahead of all own rules.
            AddedRule(Rule.parse(it), it.optString("override"), it.optInt("before"))
        },
    )

/**
 * The own rules with each added rule placed before the own rule at its
 * `before` position (clamped to the list); own rules are numbered from 1.
 */
fun rulesInPlace(list: RuleList): List<RuleEntry> {
    // Groups added rules by slot and keeps each one's index in the added list. An out-of-range
    // slot clamps: before 9 with 3 own rules becomes 3, after the last own rule.
    val before = list.added.withIndex().groupBy { (_, a) -> a.before.coerceIn(0, list.rules.size) }
    return buildList {
        // Runs one step past the last own rule so that slot rules.size can place added rules at
        // the end. Within a slot, added rules keep their list order.
        for (i in 0..list.rules.size) {
            before[i]?.forEach { (idx, a) -> add(RuleEntry.Added(idx, a.rule, a.override)) }
            if (i < list.rules.size) add(RuleEntry.Own(i + 1, list.rules[i]))
        }
    }
}
