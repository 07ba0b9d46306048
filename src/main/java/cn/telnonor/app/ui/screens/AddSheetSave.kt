/*
 * Saves a new transaction from the add sheet, then either dismisses the sheet or hands off to the
 * reflect step.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.MutableState
import cn.telnonor.app.data.AppStore

internal suspend fun addSheetSave(store: AppStore, amount: Double, cat: String, onDismiss: () -> Unit, note: MutableState<String>, kind: MutableState<String>, pendingId: MutableState<String>, showReflect: MutableState<Boolean>) {
    val id = store.addTransaction(amount, cat, note.value, kind.value)
    // For "out", the returned id is kept in pendingId and showReflect is raised, leaving the sheet
    // open; any other kind dismisses at once.
    if (kind.value == "out") { pendingId.value = id; showReflect.value = true } else onDismiss()
}
