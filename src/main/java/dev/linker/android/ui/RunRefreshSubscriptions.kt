/*
 * Refreshes all subscriptions through AppState.run using updateSubscriptions' default argument.
 */
package dev.linker.android.ui

import dev.linker.android.AppState

internal suspend fun AppState.runRefreshSubscriptions() {
    this.run { api -> api.refreshSubscriptions() }
}
