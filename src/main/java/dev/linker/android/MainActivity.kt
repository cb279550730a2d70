/*
 * Starts the Compose UI: builds an AppState over the application's manager and AppLabels from this
 * activity, then renders App inside LinkerTheme.
 *
 * Compose root of the Android app: one Scaffold whose bottom navigation bar picks the screen shown
 * in the body, with every screen reading from and acting on the shared AppState. When it first
 * enters composition it starts state polling and, on API 33 and later, asks for the notification
 * permission. Afterwards it copies tunnel status to the widget store whenever the value from
 * WidgetState.of changes. Turning the tunnel on goes through turnOn: connect runs state.act {
 * it.start() } directly when VpnService needs no consent, or from the consent launcher's callback
 * once the user accepts.
 */
package dev.linker.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.linker.android.ui.GroupScreen
import dev.linker.android.ui.HomeScreen
import dev.linker.android.ui.LinesScreen
import dev.linker.android.ui.LinkerTheme
import dev.linker.android.ui.OnboardingScreen
import dev.linker.android.ui.RequestsScreen
import dev.linker.android.ui.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val state = AppState((application as LinkerApplication).manager)
        val labels = AppLabels(this)
        setContent { LinkerTheme { App(state, labels) } }
    }
}

@Composable
fun App(state: AppState, labels: AppLabels) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // rememberSaveable keeps the selected tab and the open group across Activity recreation; a
    // null openGroup means the Lines tab shows the list rather than a single group.
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    var openGroup by rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved here during composition because the consent callback runs outside composition,
    // where the composable stringResource cannot be called.
    val s = stringResource(R.string.vpn_permission_denied)

    // Created once per composition from the application context, not the Activity context.
    val onboarding = remember { Onboarding(context.applicationContext) }

    // Runs once when App enters composition; poll runs in the effect's coroutine and is cancelled
    // when App leaves composition.
    LaunchedEffect(Unit) { state.poll() }

    // Mirror the tunnel state to the widget whenever it changes.
    val status = state.status
    val sig = status?.let { WidgetState.of(it) }
    // Keyed on sig rather than on status itself, so the save runs again only when WidgetState.of
    // gives a different value, and a new key cancels a save still in progress; status is read
    // again inside so the latest one is written, and nothing is saved while it is null.
    LaunchedEffect(sig) {
        state.status?.let {
            withContext(Dispatchers.IO) { WidgetState.save(context.applicationContext, it) }
        }
    }

    // Ask for the notification permission (Android 13+) up front.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Below API 33 notifications need no runtime grant, so this is skipped; the launcher's
    // callback is empty, so a denial is simply ignored.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Granting the VPN `consent` intent auto-starts.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK starts the tunnel; a cancel or any other result code shows the denial
            // message through state.error.
            scope.connect(state)
        } else {
            state.error = s
        }
    }

    // The whole app is one Scaffold; only the body swaps by tab.
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(tab == Tab.Home, { tab = Tab.Home },
                    icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_home)) })
                NavigationBarItem(tab == Tab.Lines, { tab = Tab.Lines },
                    icon = { Icon(Icons.Filled.Place, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_lines)) })
                NavigationBarItem(tab == Tab.Requests, { tab = Tab.Requests },
                    icon = { Icon(Icons.Filled.Timeline, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_requests)) })
                NavigationBarItem(tab == Tab.Settings, { tab = Tab.Settings },
                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_settings)) })
            }
        },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            when (tab) {
                Tab.Home -> {
                    // First launch shows a guided, single-action setup instead of
                    // the full dashboard.
                    if (Onboarding.shows(onboarding.state, state.status?.nodes)) {
                        OnboardingScreen(state, onboarding, {
                            turnOn(context, consent, scope, state)
                        }) { tab = Tab.Lines }
                    } else {
                        // The power button stops only when running is exactly true, so a missing
                        // status counts as stopped and takes the turnOn path.
                        HomeScreen(
                            status = state.status,
                            traffic = state.traffic,
                            delays = state.delays,
                            busy = state.busy,
                            error = state.error,
                            onPower = {
                                if (state.status?.running == true) scope.launch { state.act { it.stop() } }
                                else turnOn(context, consent, scope, state)
                            },
                            onMode = { m -> scope.launch { state.act { it.setMode(m) } } },
                            onOpenLines = { tab = Tab.Lines },
                        )
                    }
                }
                Tab.Lines -> {
                    // Copied into a local val so the delegated property can be smart-cast to
                    // non-null for GroupScreen.
                    val group = openGroup
                    if (group != null) {
                        // onBack clears openGroup, which brings back LinesScreen, while the tab
                        // stays Lines.
                        GroupScreen(
                            policy = group,
                            status = state.status,
                            delays = state.delays,
                            kinds = state.nodeKinds,
                            testing = state.testing,
                            busy = state.busy,
                            onBack = { openGroup = null },
                            onSelect = { g, m -> scope.launch { state.act { it.select(g, m) } } },
                            onTest = { g -> scope.launch { state.testGroup(g) } },
                        )
                    } else {
                        LinesScreen(
                            status = state.status,
                            delays = state.delays,
                            regions = state.regions,
                            sources = state.sources,
                            testing = state.testing,
                            busy = state.busy,
                            onSelect = { g, m -> scope.launch { state.act { it.select(g, m) } } },
                            onTest = { names -> scope.launch { state.test(names) } },
                            onOpenPolicy = { openGroup = it },
                        )
                    }
                }
                Tab.Requests -> RequestsScreen(state, labels)
                // Setting the state to "active" and then switching to Home replays setup through
                // the same Onboarding.shows check used above.
                Tab.Settings -> SettingsScreen(state, labels) {
                    // Replays the guided setup from Settings.
                    onboarding.set("active")
                    tab = Tab.Home
                }
            }
        }
    }
}

/**
 * Launches in the given scope, which is the composition's scope, so start is cancelled if App
 * leaves composition first; the returned Job is not kept by callers.
 */
private fun CoroutineScope.connect(state: AppState) = launch { state.act { it.start() } }

private fun turnOn(
    context: Context,
    consent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    state: AppState,
) {
    // VpnService.prepare returns null when the app already holds VPN consent; otherwise it returns
    // the system consent intent, whose result goes to the consent callback in App.
    val prep = VpnService.prepare(context)
    if (prep != null) consent.launch(prep) else scope.connect(state)
}
