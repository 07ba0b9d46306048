/*
 * Turns a key function on transactions into a lookup by list index, via items[index].
 */
package cn.telnonor.app.ui.screens

import cn.telnonor.app.data.Transaction

internal class ItemKeyAt(
    private val key: (Transaction) -> Any,
    private val items: List<Transaction>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
