package cn.telnonor.app.ui.screens

import cn.telnonor.app.data.Transaction

/**
 * Gives null for every transaction, so no item gets a key of its own.
 */
private object DefaultItemKey : Function1<Transaction, Any?> {
    override fun invoke(item: Transaction) = null
}
