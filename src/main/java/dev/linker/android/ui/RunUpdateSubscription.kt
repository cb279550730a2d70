/*
 * Runs the single-subscription update through AppState.run, which supplies the api to the lambda.
 */
package dev.linker.android.ui

import dev.linker.android.AppState
import dev.linker.android.Subscription

/** Updates one subscription. */
internal suspend fun AppState.runUpdateSubscription(subscription: Subscription) {
    this.run { api -> api.updateSubscription(subscription) }
}
