/*
 * Removes the subscription named by a Dialog.Remove; any other Dialog throws ClassCastException.
 */
package dev.linker.android.ui

import dev.linker.android.LinkerApi
import org.json.JSONObject

internal suspend fun LinkerApi.removeDialogSubscription(dialog: Dialog): JSONObject =
    removeSubscription((dialog as Dialog.Remove).name)
