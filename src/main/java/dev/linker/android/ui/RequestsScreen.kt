/*
 * Shows a live list of network requests that refreshes itself. The screen polls `state.requests`
 * every two seconds with the current filter and search text. It renders a header, then either an
 * empty-state placeholder or one row per request, keyed by id. Tapping a row opens a bottom sheet
 * with that request's details, and for an active request a close button launches
 * `performRequestAction` in the screen's coroutine scope. The top-level helpers turn error codes
 * into string resources and format durations and byte counts for the rows and the sheet.
 */
package dev.linker.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.AppLabels
import dev.linker.android.AppState
import dev.linker.android.R
import dev.linker.android.Request
import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// Localized, friendly text for a reason code the app matches on.
fun reasonText(code: String?): Int? = when (code) {
    // A null code means the request has no failure, so callers show traffic instead. Any non-null
    // code not listed here falls back to `conn_failed`, so every failure still gets some readable
    // text.
    null -> null
    "conn.timeout" -> R.string.conn_timeout
    "conn.unreachable" -> R.string.conn_unreachable
    "conn.dns" -> R.string.conn_dns
    "conn.tls" -> R.string.conn_tls
    "conn.closed" -> R.string.conn_closed
    "conn.refused" -> R.string.conn_refused
    else -> R.string.conn_failed
}

fun shortDuration(d: Duration): String {
    // Negative durations are clamped to zero, and sub-second parts are dropped. For example, 125 s
    // gives "2m 5s" and 3725 s gives "1h 2m", because the hours form leaves out seconds.
    val s = d.seconds.coerceAtLeast(0)
    return when {
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m ${s % 60}s"
        else -> "${s / 3600}h ${(s % 3600) / 60}m"
    }
}

/**
 * Uses decimal (1000-based) units. For example, 1_536_000 gives "1.5 MB". `String.format` uses the
 * default locale, so the decimal separator can be a comma.
 */
fun bytes(n: Long): String = when {
    n < 1000 -> "$n B"
    n < 1_000_000 -> "%.1f KB".format(n / 1e3)
    n < 1_000_000_000 -> "%.1f MB".format(n / 1e6)
    else -> "%.2f GB".format(n / 1e9)
}

/**
 * Both timestamps are parsed as ISO-8601 with an offset. A request with no end is measured up to
 * now, so its value grows on each recomposition. Any parse failure gives null, and the details
 * sheet then leaves out the timing line.
 */
private fun durationOf(r: Request): Duration? = runCatching {
    val s = OffsetDateTime.parse(r.start)
    val e = r.end?.let { OffsetDateTime.parse(it) } ?: OffsetDateTime.now()
    Duration.between(s, e)
}.getOrNull()

/** The sheet's close action: closes that one connection (POST /v1/connections/close {id}). */
suspend fun performRequestAction(state: AppState, request: Request) = state.act { it.closeConnection(request.id) }

/** The empty list's placeholder: no match while a filter or search narrows it, else whether the tunnel is on. */
@Composable
fun EmptyRequests(running: Boolean, filter: String, query: String) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (filter != "all" || query.isNotBlank()) {
            Text(stringResource(R.string.req_no_match), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(stringResource(R.string.req_empty), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(if (running) R.string.req_empty_on else R.string.req_empty_off),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun RequestsScreen(state: AppState, labels: AppLabels) {
    // This scope is tied to the screen's composition, so a close action it launches keeps running
    // after the sheet is dismissed but is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // The filter, the search box and its toggle are saved across recreation.
    var filter by rememberSaveable { mutableStateOf("all") }
    var query by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    // Null means the first poll has not returned yet. That state shows neither rows nor the empty
    // placeholder. The list is not saved, so it is fetched again after recreation.
    var requests by remember { mutableStateOf<List<Request>?>(null) }
    var open by remember { mutableStateOf<Request?>(null) }

    // A null status counts as not running.
    val running = state.status?.running == true
    // Keyed on `filter` and `query`, so changing either one cancels this loop and starts a new one
    // that fetches right away. "all" is sent as null. The loop stops when the screen leaves
    // composition.
    LaunchedEffect(filter, query) {
        while (true) {
            requests = state.requests(filter.takeIf { it != "all" }, query)
            delay(2000)
        }
    }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // The header can replace the list directly through `onRequests`. The next poll then
            // overwrites that list.
            RequestsHeader(
                state, scope,
                filter = filter, onFilter = { filter = it },
                query = query, onQuery = { query = it },
                searching = searching, onSearching = { searching = it },
                onRequests = { requests = it }, list = requests
            )
        }
        // Reading the delegated state once gives a single stable value for both checks below.
        val list = requests
        // The placeholder appears only for a loaded, empty list, never while the list is still
        // null.
        if (list?.isEmpty() == true) item { EmptyRequests(running, filter, query) }
        // Keys must be unique ids. They keep each row's identity stable when a poll reorders the
        // list.
        items(list.orEmpty(), key = { it.id }, contentType = RequestsNullContentType) { r ->
            RequestRow(r, labels) { open = r }
        }
    }
    // The sheet shows the request object captured at tap time, so later polls do not refresh its
    // contents.
    open?.let { request ->
        ModalBottomSheet(onDismissRequest = { open = null }) {
            // The sheet is dismissed right away, without waiting for the launched action to
            // finish.
            RequestDetails(request, labels, onAction = {
                scope.launch { performRequestAction(state, request) }
                open = null
            })
        }
    }
}

@Composable
private fun AppIcon(pkg: String?, label: String, labels: AppLabels) {
    // Converts the icon's drawn size to pixels for the current density, so the loaded bitmap
    // matches it.
    val px = with(LocalDensity.current) { 36.dp.roundToPx() }
    // The icon is looked up once per package name. A null package, or a null result from `labels`,
    // falls through to the letter tile.
    val icon = remember(pkg) { pkg?.let { labels.icon(it, px) } }
    if (icon != null) {
        Image(icon, contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
    } else {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer),
            contentAlignment = Alignment.Center
        ) {
            // Shows the first character of the name in upper case. An empty label gives an empty
            // tile.
            Text(label.take(1).uppercase(), style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * Name precedence is the label for the package, then `app`, then `process`, then the localized
 * unknown-app text.
 */
@Composable
private fun appName(r: Request, labels: AppLabels): String =
    r.pkg?.let { labels.label(it) } ?: r.app ?: r.process ?: stringResource(R.string.req_unknown_app)

@Composable
private fun RequestRow(request: Request, labels: AppLabels, onClick: () -> Unit) {
    // `LocalTones` supplies the good and bad accent colors used for the activity dot and for error
    // text.
    val tones = LocalTones.current
    val app = appName(request, labels)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AppIcon(request.pkg, app, labels)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The dot appears only while the request is active.
                if (request.active) Box(Modifier.size(7.dp).clip(CircleShape).background(tones.good))
                Text(request.target, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge)
            }
            Text(
                "$app · ${request.line ?: stringResource(R.string.req_via_direct)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall
            )
            // A request with an error code shows the error in place of its byte count.
            val reason = reasonText(request.errorCode)
            if (reason != null) {
                // A failure is shown in readable words, not the raw code.
                Text(stringResource(reason), color = tones.bad, maxLines = 2,
                    style = MaterialTheme.typography.bodySmall)
            } else {
                // Upload and download are added together, so the row shows total traffic in both
                // directions.
                Text(
                    bytes(request.upload + request.download),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun RequestDetails(request: Request, labels: AppLabels, onAction: () -> Unit) {
    val tones = LocalTones.current
    Column(
        Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(stringResource(R.string.req_details), style = MaterialTheme.typography.titleMedium)
        // Host first; the destination IP, when it differs, is stated, not lost.
        val where = listOfNotNull(request.target, request.destIp?.takeIf { it != request.host }).joinToString("\n")
        Detail(stringResource(R.string.req_target), where)
        Detail(stringResource(R.string.req_app), appName(request, labels))
        // An empty rule is shown as a dash.
        Detail(stringResource(R.string.req_rule), request.rule.ifEmpty { "—" })
        // When a line is set, the whole `chain` is shown joined by arrows, not just the line
        // itself.
        Detail(
            stringResource(R.string.home_line),
            if (request.line == null) stringResource(R.string.req_via_direct) else request.chain.joinToString(" → ")
        )
        Detail(stringResource(R.string.req_traffic), "↑ ${bytes(request.upload)}  ↓ ${bytes(request.download)}")
        // How long the request has been open, or was open before it closed.
        durationOf(request)?.let { elapsed ->
            Detail(
                stringResource(R.string.req_started),
                stringResource(if (request.active) R.string.req_open_for else R.string.req_closed_after, shortDuration(elapsed))
            )
        }
        // The error appears only for a request that has a code, in the bad tone.
        reasonText(request.errorCode)?.let {
            Detail(stringResource(R.string.req_error), stringResource(it), tones.bad)
        }
        // Only an active request offers the close action.
        if (request.active) {
            Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.req_close))
            }
        }
    }
}

@Composable
private fun Detail(label: String, value: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}
