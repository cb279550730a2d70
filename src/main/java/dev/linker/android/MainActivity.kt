/*
 * Starts the Compose UI: builds an AppState over the application's manager and AppLabels from this
 * activity, then renders App inside LinkerTheme.
 */
package dev.linker.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dev.linker.android.ui.LinkerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val state = AppState((application as LinkerApplication).manager)
        val labels = AppLabels(this)
        setContent { LinkerTheme { App(state, labels) } }
    }
}
