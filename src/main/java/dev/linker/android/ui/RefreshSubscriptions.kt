package dev.linker.android.ui

import dev.linker.android.LinkerApi
import org.json.JSONObject

/** Updates the subscriptions with the default argument. */
internal suspend fun LinkerApi.refreshSubscriptions(): JSONObject = updateSubscriptions()
