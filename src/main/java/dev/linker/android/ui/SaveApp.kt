/*
 * Sends a whole per-app configuration to the API through the app state's run helper.
 */
package dev.linker.android.ui

import dev.linker.android.AppState
import dev.linker.android.PerApp

suspend fun saveApp(
    state: AppState,
    next: PerApp
) {
    state.run { api -> api.setPerApp(next) }
}
