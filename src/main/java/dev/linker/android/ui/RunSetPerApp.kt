/*
 * Runs the model-swapped per-app update through the state's run wrapper.
 */
package dev.linker.android.ui

import dev.linker.android.AppState
import dev.linker.android.PerApp

suspend fun runSetPerApp(state: AppState, p: PerApp, model: String) {
    state.run { api -> setPerAppWithModel(api, p, model) }
}
