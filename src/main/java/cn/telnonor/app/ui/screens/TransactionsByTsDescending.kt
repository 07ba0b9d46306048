/*
 * Orders transactions newest first by comparing ts with arguments swapped, so ts 200 precedes 100.
 */
package cn.telnonor.app.ui.screens

import cn.telnonor.app.data.Transaction
internal class TransactionsByTsDescending : Comparator<Transaction> {
    override fun compare(first: Transaction, second: Transaction) = compareValues(second.ts, first.ts)
}
