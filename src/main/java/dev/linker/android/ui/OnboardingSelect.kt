/*
 * Extension on LinkerApi that turns a Group into the name-keyed select call.
 */
package dev.linker.android.ui

import dev.linker.android.Group
import dev.linker.android.LinkerApi

// Sends the onboarding pick for the given group to the API.
internal suspend fun LinkerApi.onboardingSelect(g: Group, pick: String) {
    // The group reaches select by its name alone.
    select(g.name, pick)
}
