/*
 * Submits a copy of the per-app setting with the given mode swapped in.
 */
package dev.linker.android.ui

import dev.linker.android.LinkerApi
import dev.linker.android.PerApp
import org.json.JSONObject

suspend fun setPerAppWithMode(
    api: LinkerApi,
    p: PerApp,
    mode: String,
): JSONObject = api.setPerApp(p.copy(mode = mode))
