/*
 * Answers package lookups through the PackageManager and memoizes them in concurrent maps, so
 * calls from several threads share one cache. label and icon share the missing set: a
 * NameNotFoundException in either makes both return null from then on without asking the device
 * again. launchable builds on label, so listing apps also fills the label cache, and no entry is
 * ever evicted.
 */
package dev.linker.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap

/**
 * Caching lookups of installed packages: display label, launchability and icon,
 * resolved against the device. Misses are remembered too, so each missing
 * package costs a single lookup.
 */
class AppLabels(context: Context) {
    private val pm: PackageManager = context.packageManager
    private val labels = ConcurrentHashMap<String, String>()
    private val icons = ConcurrentHashMap<String, ImageBitmap>()
    private val missing = ConcurrentHashMap.newKeySet<String>()

    /** Display label of an installed package; null for packages not installed here. */
    fun label(pkg: String): String? {
        labels[pkg]?.let { return it }
        if (pkg in missing) return null
        return try {
            // Only a successful lookup is cached here; the exception path records the miss
            // instead.
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString().also { labels[pkg] = it }
        } catch (e: PackageManager.NameNotFoundException) {
            missing += pkg
            null
        }
    }

    /** Installed packages with a launcher activity, as (packageId, label) pairs,
     * sorted by label, falling back to the package id. [self] (our own package)
     * is excluded. */
    fun launchable(self: String): List<Pair<String, String>> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A package with several launcher activities appears once per activity in this result,
        // hence distinct before labelling.
        return pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != self }
            .map { pkg -> pkg to (label(pkg) ?: pkg) }
            .sortedBy { it.second.lowercase() }
    }

    /** The app's icon as a bitmap at [sizePx]; null for packages not
     * installed here. Cached like [label]. */
    fun icon(pkg: String, sizePx: Int): ImageBitmap? {
        // Keyed by package and size, so each size gets its own bitmap.
        icons["$pkg@$sizePx"]?.let { return it }
        if (pkg in missing) return null
        return try {
            val drawable = pm.getApplicationIcon(pkg)
            val bitmap = android.graphics.Bitmap.createBitmap(
                sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888,
            )
            // A drawable's bounds start empty and it would draw nothing; this scales it to fill
            // the whole square bitmap.
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(android.graphics.Canvas(bitmap))
            bitmap.asImageBitmap().also { icons["$pkg@$sizePx"] = it }
        } catch (e: PackageManager.NameNotFoundException) {
            missing += pkg
            null
        }
    }
}
