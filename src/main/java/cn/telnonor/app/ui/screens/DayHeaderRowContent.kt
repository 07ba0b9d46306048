/*
 * Draws the header row above one day's group of transactions. The day label comes from the first
 * transaction's timestamp and fills the free width. A spending total appears at the right only
 * when dayOut is above zero.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.dayLabelOf
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.theme.bbInk2

/**
 * sorted must not be empty, because first() throws NoSuchElementException on an empty list.
 */
@Composable
fun DayHeaderRowContent(
    sorted: List<Transaction>,
    dayOut: Double,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets the label take all leftover width, which pushes the total to the right
        // edge.
        Text(
            dayLabelOf(sorted.first().ts),
            modifier = Modifier.weight(1f),
            color = bbInk2,
            fontSize = 12.sp
        )
        // toInt() drops the fraction, so 12.9 shows as 12; a zero or negative dayOut hides the
        // text.
        if (dayOut > 0) Text(
            "\u652f\u51fa".tr + " \u00a5" + dayOut.toInt(),
            color = bbInk2,
            fontSize = 12.sp
        )
    }
}
