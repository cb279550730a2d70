/*
 * Submits a copy of the per-app setting with the given model swapped in.
 */
package dev.linker.android.ui

import dev.linker.android.LinkerApi
import dev.linker.android.PerApp
import org.json.JSONObject

suspend fun setPerAppWithModel(
    api: LinkerApi,
    p: PerApp,
    model: String,
): JSONObject = api.setPerApp(p.copy(mode = model))
