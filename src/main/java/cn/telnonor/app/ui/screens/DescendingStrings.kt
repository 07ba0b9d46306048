package cn.telnonor.app.ui.screens

import kotlin.comparisons.compareValues

/**
 * Swaps the arguments, so ["a", "c", "b"] sorts to ["c", "b", "a"].
 */
internal class DescendingStrings<T> : Comparator<String> {
    override fun compare(first: String, second: String) = compareValues(second, first)
}
