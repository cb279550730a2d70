/*
 * Reads this app's package name from the context and returns the label source's pairs as they
 * come.
 */
package dev.linker.android.ui

import android.content.Context
import dev.linker.android.AppLabels

/** Package/label pairs for the app picker, passing this app's own package name to [AppLabels.launchable]. */
suspend fun loadApps(labels: AppLabels, context: Context): List<Pair<String, String>> {
    return labels.launchable(context.packageName)
}
