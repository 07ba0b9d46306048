/*
 * Applies the given key function to the list item at an index.
 */
package cn.telnonor.app.ui.screens

class KeyAtIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
