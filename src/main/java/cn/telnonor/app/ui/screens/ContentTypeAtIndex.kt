/*
 * Applies the given contentType function to the list item at an index; an out-of-range index
 * throws.
 */
package cn.telnonor.app.ui.screens

/** 按下标取出条目，再求它的 contentType。 */
class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
