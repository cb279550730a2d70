/*
 * Renders the caption above a group's member list, combining the group's total member count with
 * the number of members actually shown.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import dev.linker.android.Group
import dev.linker.android.R

/** The caption above the group's member list (pol_shown): the member count and how many are shown. */
@Composable
internal fun GroupMembersHeader(g: Group, members: List<String>) {
    // The plural form is chosen by the total count. For example, 12 members with 5 shown picks the
    // form for 12, with arguments 12 and "5".
    val s = pluralStringResource(R.plurals.pol_shown, g.members.size, g.members.size, members.size.toString())
    Text(s, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
