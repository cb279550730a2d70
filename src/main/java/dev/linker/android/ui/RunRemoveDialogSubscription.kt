/*
 * Removes the dialog's chosen subscription through AppState.run, whose lambda receives the api.
 */
package dev.linker.android.ui

import dev.linker.android.AppState

/** حذف اشتراکِ انتخاب‌شده در دیالوگ. */
internal suspend fun AppState.runRemoveDialogSubscription(dialog: Dialog) {
    this.run { api -> api.removeDialogSubscription(dialog) }
}
