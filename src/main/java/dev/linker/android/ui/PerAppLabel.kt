/*
 * Shows a string resource on one line, cutting overflow with an ellipsis; label is a resource id,
 * not text.
 */
package dev.linker.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun PerAppLabel(label: Int) {
    Text(
        stringResource(label),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
