/*
 * Decodes engine JSON into rule and module lists, then derives what the rules tab shows: the rule
 * column text, an optional source label, and a query-filtered row list.
 */
package dev.linker.android

import org.json.JSONObject

/** Decode the engine's `rules` array into typed values. */
fun parseRules(o: JSONObject): List<Rule> = o.optJSONArray("rules").objects().map(Rule::parse)

/** The rule column: MATCH/FINAL read as "everything else", other rules read as `TYPE value` —
 *  logical rules and rules without a value show their whole line. */
fun ruleText(r: Rule): RuleText {
    // Uppercasing makes "match" or "Final" count as the catch-all too; a rule of type "domain"
    // with value "a.com" shows as "DOMAIN a.com".
    val t = r.type.uppercase()
    return if (t == "MATCH" || t == "FINAL") RuleText.EverythingElse
    else RuleText.Text(if (r.value.isNullOrEmpty() || r.logical) r.line else "$t ${r.value}")
}

/** The `source` tag worth showing; the `manual` and `final` markers stay unlabeled. */
fun ruleSourceTag(r: Rule): String? = r.source?.takeIf { it.isNotEmpty() && it != "manual" && it != "final" }

/** Free-text match over line, policy and override attribution. A blank query matches everything. */
fun searchRules(entries: List<RuleEntry>, query: String): List<RuleEntry> {
    // A whitespace-only query trims to empty and so keeps every entry.
    val q = query.trim().lowercase()
    // Added rows contribute their override, own rows their removedBy or an empty string.
    return entries.filter { e ->
        val override = when (e) {
            is RuleEntry.Added -> e.override
            is RuleEntry.Own -> e.rule.removedBy.orEmpty()
        }
        // The fields are joined with spaces and lowercased, so matching is case-insensitive and a
        // query can span a field boundary, such as the end of the line plus the start of the
        // policy.
        q.isEmpty() || "${e.rule.line} ${e.rule.policy} $override".lowercase().contains(q)
    }
}

/** Decode the engine's `modules` array. */
fun parseModules(o: JSONObject): List<Module> = o.optJSONArray("modules").objects().map(Module::parse)
