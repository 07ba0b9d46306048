/*
 * Orders strings in reverse natural order by swapping arguments, so "b" precedes "a".
 */
package cn.telnonor.app.ui.screens

internal class DescendingStrings : Comparator<String> {
    override fun compare(first: String, second: String) = compareValues(second, first)
}
