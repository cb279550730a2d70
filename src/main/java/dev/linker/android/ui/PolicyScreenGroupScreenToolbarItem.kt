/*
 * Renders the group screen's header row as one lazy-list item, building a Row layout node by hand
 * through the Composer. The click handlers are lambdas stored in the composition and rebuilt only
 * when the objects they capture change, so recomposition reuses them. Search mode and sort mode
 * live in shared MutableState holders, which this item changes only through
 * setGroupScreenSearching and setGroupScreenByLatency. Every marker, group or node started here is
 * closed in reverse order, and that nesting must stay balanced when anything is added or removed.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.Group
import dev.linker.android.R

internal class PolicyScreenGroupScreenToolbarItem(
    val onBack: () -> Unit,
    val name: String,
    val searching: MutableState<Boolean>,
    val byLatency: MutableState<Boolean>,
    val onTest: (String) -> Unit,
    val testing: Boolean,
    val group: Group?
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // When the changed flags report no new input and the composer allows skipping, the
        // previous output is kept and nothing below runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1610829170, changed, -1,
                    "dev.linker.android.ui.GroupScreen.<anonymous>.<anonymous>.<anonymous> (PolicyScreen.kt:126)")
            }
            val modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 20.dp)
            val centerVertically = Alignment.CenterVertically
            // Row layout: back button, title, search, sort menu and test button
            sourceInformationMarkerStart(composer, 693286680,
                "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            // The measure policy is computed before the node is opened so the updater below can
            // write it into the node.
            val policy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
            sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            // The key hash and composition locals are read before the node is started and are then
            // written into it by the updater.
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // Layout nodes can only be built with a UI applier, so any other applier aborts here
            // before a node is started.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new ComposeUiNode is created; on recomposition the existing
            // node is reused and only its properties are updated below.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insertion or when it differs from the remembered
            // one, which avoids a node update on every recomposition.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            // The back button calls onBack directly, and its content is a shared lambda held in
            // ComposableSingletons.
            IconButton(onBack, null, false, null, null, `ComposableSingletons$PolicyScreenKt`.`lambda-2`, composer,
                196608, 30)
            val titleLarge = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleLarge
            val semiBold = FontWeight.SemiBold
            val ellipsis = TextOverflow.Ellipsis
            // A weight of 1 gives the title all the width the other children leave, so a long name
            // is cut to one line with an ellipsis instead of pushing the buttons off the row.
            val titleModifier = with(rowScope) { Modifier.weight(1f) }
            // The group name fills the placeholder in the search label's string resource.
            val formatArgs = arrayOf<Any>(name)
            Text(name, titleModifier, 0L, 0L, null, semiBold, null, 0L, null, null, 0L, ellipsis, false, 1, 0, null,
                titleLarge, composer, 196608, 3120, 55260)
            val searchLabel = stringResource(R.string.pol_search_group, formatArgs, composer, 0)
            composer.startReplaceGroup(509594926)
            // changed(searching) compares the state holder itself, not its value, so toggling
            // search does not rebuild this lambda; only a new holder does.
            val searchingChanged = composer.changed(searching)
            var startSearch = composer.rememberedValue()
            if (searchingChanged || startSearch == Composer.Empty) {
                startSearch = {
                    setGroupScreenSearching(searching, true)
                }
                composer.updateRememberedValue(startSearch)
            }
            // The remembered value comes back typed as Any, so it is cast to the function type
            // before use.
            val onSearch = startSearch as () -> Unit
            composer.endReplaceGroup()
            SearchButton(searchLabel, onSearch, composer, 0)
            val sortTitle = stringResource(R.string.sort, composer, 0)
            val defaultLabel = stringResource(R.string.lines_sort_default, composer, 0)
            // The two sort choices read the same flag with opposite sense, so exactly one is
            // marked: byLatency true marks the latency choice, and false marks the default.
            val defaultSelected = !groupScreenByLatency(byLatency)
            composer.startReplaceGroup(509604815)
            val sortDefaultChanged = composer.changed(byLatency)
            var sortDefault = composer.rememberedValue()
            if (sortDefaultChanged || sortDefault == Composer.Empty) {
                sortDefault = {
                    setGroupScreenByLatency(byLatency, false)
                }
                composer.updateRememberedValue(sortDefault)
            }
            val onSortDefault = sortDefault as () -> Unit
            composer.endReplaceGroup()
            val defaultChoice = MenuChoice(defaultLabel, defaultSelected, onSortDefault)
            val latencyLabel = stringResource(R.string.pol_sort, composer, 0)
            val latencySelected = groupScreenByLatency(byLatency)
            composer.startReplaceGroup(509608398)
            val sortLatencyChanged = composer.changed(byLatency)
            var sortLatency = composer.rememberedValue()
            if (sortLatencyChanged || sortLatency == Composer.Empty) {
                sortLatency = {
                    setGroupScreenByLatency(byLatency, true)
                }
                composer.updateRememberedValue(sortLatency)
            }
            val onSortLatency = sortLatency as () -> Unit
            composer.endReplaceGroup()
            val latencyChoice = MenuChoice(latencyLabel, latencySelected, onSortLatency)
            val choices = listOf(defaultChoice, latencyChoice)
            // Both choices go into a single section headed by the sort title.
            FilterMenu(listOf(MenuSection(sortTitle, choices)), false, composer, 48)
            composer.startReplaceGroup(509614794)
            // The lambda is rebuilt when either onTest or name changes, so a click always tests
            // the current name with the current callback.
            val testChanged = composer.changed(onTest) or composer.changed(name)
            var runTest = composer.rememberedValue()
            if (testChanged || runTest == Composer.Empty) {
                runTest = {
                    onTest(name)
                }
                composer.updateRememberedValue(runTest)
            }
            val onRunTest = runTest as () -> Unit
            composer.endReplaceGroup()
            // The button is enabled only when no test is running and the group exists with at
            // least one member; a null group or one with zero members leaves it disabled.
            OutlinedButton(onRunTest, null, !testing && group != null && !group.members.isEmpty(), null, null, null,
                null, null, null,
                rememberComposableLambda(-892174876, true, object : Function3<RowScope, Composer, Int, Unit> {
                    // While testing, a 16dp spinner with a 2dp stroke replaces the label. The two
                    // branches use different replace-group keys, so switching between them swaps
                    // the content.
                    override fun invoke(buttonScope: RowScope, buttonComposer: Composer, buttonChanged: Int) {
                        if ((buttonChanged and 0x11) == 16 && buttonComposer.skipping) {
                            buttonComposer.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(-892174876, buttonChanged, -1,
                                    "dev.linker.android.ui.GroupScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PolicyScreen.kt:143)")
                            }
                            if (testing) {
                                buttonComposer.startReplaceGroup(499819516)
                                CircularProgressIndicator(Modifier.size(16.dp), 0L, 2.dp, 0L, 0, buttonComposer, 390,
                                    26)
                                buttonComposer.endReplaceGroup()
                            } else {
                                buttonComposer.startReplaceGroup(499822464)
                                Text(stringResource(R.string.pol_test, buttonComposer, 0), null, 0L, 0L, null, null,
                                    null, 0L, null, null, 0L, 0, false, 0, 0, null, null, buttonComposer, 0, 0,
                                    131070)
                                buttonComposer.endReplaceGroup()
                            }
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        }
                    }
                }, composer, 54), composer, 805306368, 506)
            // Closes the row-content marker, then the node, then the ReusableComposeNode, Layout
            // and Row markers, in the reverse of the order they were opened.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
