/*
 * Holds one connection record with derived views: a printable target, the egress node from the
 * proxy chain, and a package name for icon lookup.
 */
package dev.linker.android

/** One connection. */
data class Request(
    val id: String,
    val host: String,
    val destIp: String?,
    val destPort: String?,
    val network: String,
    val process: String?,
    val app: String?,
    val rule: String,
    val chain: List<String>,
    val via: String?,
    val upload: Long,
    val download: Long,
    val start: String,
    val end: String?,
    val active: Boolean,
    val error: String?,
    val errorCode: String?,
) {
    /** "host:port" when a port is known, else the hostname. */
    val target: String get() = if (!destPort.isNullOrEmpty()) "$host:$destPort" else host

    /** The egress node for this connection — the last entry of [chain].
     *  Null for DIRECT, or when [via] is "direct". */
    val line: String? get() {
        // An empty chain yields null before via is checked.
        val head = chain.lastOrNull() ?: return null
        // Either a literal DIRECT last hop or via "direct" means no egress node, even when the
        // chain is otherwise non-empty.
        if (head == "DIRECT" || via == "direct") return null
        return head
    }

    /** The owning app's package name (e.g. "com.example.chatapp"), for an icon
     *  lookup. Only an Android package — a dotted identifier — qualifies; a
     *  path or bare name ("curl") doesn't. */
    val pkg: String? get() =
        listOfNotNull(process, app).firstOrNull { it.contains('.') && !it.contains('/') }
}
