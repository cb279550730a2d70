/*
 * The app's start in its host: Robolectric stands in for the device and the stand-ins from stubs/
 * for the daemon library. main runs StartApp through JUnitCore; it boots LinkerApplication and
 * MainActivity, waits until the daemon's first status is on screen, prints the screen's texts
 * and writes a screenshot to target/start.png.
 */
package dev.linker.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The first status decides what Home shows: the guided setup, or the dashboard's line section.
        val shown = listOf(R.string.onb_title, R.string.home_line).map { rule.activity.getString(it) }
        rule.waitUntil(30_000) { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).any { it in shown } }
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    private fun texts(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text), n.config.getOrNull(SemanticsProperties.ContentDescription))
            .flatten().map { it.toString() } + n.children.flatMap { texts(it) }
}

fun main() {
    // Native graphics draw the screenshot; Robolectric carries that runtime for x86_64 only.
    if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
