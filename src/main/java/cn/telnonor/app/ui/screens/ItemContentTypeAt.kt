/*
 * Turns a content-type function on transactions into a lookup by list index, reading items[index]
 * first.
 */
package cn.telnonor.app.ui.screens

import cn.telnonor.app.data.Transaction

internal class ItemContentTypeAt(
    private val contentType: (Transaction) -> Any?,
    private val items: List<Transaction>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
