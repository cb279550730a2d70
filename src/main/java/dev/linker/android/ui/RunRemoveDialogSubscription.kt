/*
 * Removes the dialog's chosen subscription through AppState.run, whose lambda receives the api.
 */
package dev.linker.android.ui

import dev.linker.android.AppState

/** Removes the subscription chosen in the dialog. */
internal suspend fun AppState.runRemoveDialogSubscription(dialog: Dialog) {
    this.run { api -> api.removeDialogSubscription(dialog) }
}
