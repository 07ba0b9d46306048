/*
 * Shows the transaction at one list index as a row. It passes along the store's custom categories
 * and a delete callback. That callback launches deleteTransaction with the row's id in the
 * caller's coroutine scope.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Transaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TransactionItemContent(
    items: List<Transaction>,
    store: AppStore,
    coroutineScope: CoroutineScope,
    index: Int,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val t = items[index]
    val customCats = store.state.customCats
    // Delete callback is kept across recompositions for the same scope, store and transaction
    val onDelete: () -> Unit = remember(coroutineScope, store, t) {
        { coroutineScope.launch { store.deleteTransaction(t.id) } }
    }
    TxRow(t, customCats, onDelete)
}
