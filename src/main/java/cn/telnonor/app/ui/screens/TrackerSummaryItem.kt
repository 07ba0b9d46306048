/*
 * Adds a single lazy-list entry showing the month's net balance in a clickable card that navigates
 * to the "summary" route. A caption under the card shows the month's spending and a transaction
 * count. Both money figures come from the store's monthNet and monthOut, while the count is the
 * size of the txs list the caller passes.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbRed
import kotlin.math.abs

fun LazyListScope.trackerSummaryItem(
    nav: NavController,
    store: AppStore,
    txs: List<Transaction>,
) {
    // Card and caption share one item, so they scroll together as one list entry.
    item {
        Row(
            Modifier
                .fillMaxWidth()
                .bbCard(radius = 12.dp)
                .clickable { nav.navigate("summary") }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the amount column all spare width, pushing the icon and link text
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(getTr("本月结余"), color = bbInk2, fontSize = 12.sp)
                val net = store.monthNet
                // The sign is added by hand and abs is applied to the truncated value: -123.7
                // shows as −¥123 in red, 0 as ¥0 in green, and -0.5 as −¥0 in red.
                Text(
                    "${if (net >= 0) "" else "−"}¥${abs(net.toInt())}",
                    color = if (net >= 0) bbGreen else bbRed,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Icon(Icons.Filled.AutoAwesome, contentDescription = null, Modifier.size(18.dp), tint = bbGreen)
            Text(" ${getTr("总结与建议")}", color = bbGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // monthOut is truncated, not rounded, so 99.9 shows as ¥99.
        Text(
            "${getTr("本月支出")} ¥${store.monthOut.toInt()} · ${txs.size} ${getTr("笔")}",
            color = bbInk2,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp, start = 4.dp)
        )
    }
}
