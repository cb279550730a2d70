/*
 * Runs the mode-swapped per-app update through the state's run wrapper.
 */
package dev.linker.android.ui

import dev.linker.android.AppState
import dev.linker.android.PerApp

suspend fun runSetPerApp(state: AppState, p: PerApp, mode: String) {
    state.run { api -> setPerAppWithMode(api, p, mode) }
}
