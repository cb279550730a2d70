/*
 * Updates one subscription by passing a single-name list to updateSubscriptions and returning its
 * JSON reply.
 */
package dev.linker.android.ui

import dev.linker.android.LinkerApi
import dev.linker.android.Subscription
import org.json.JSONObject

internal suspend fun LinkerApi.updateSubscription(subscription: Subscription): JSONObject =
    updateSubscriptions(listOf(subscription.name))
