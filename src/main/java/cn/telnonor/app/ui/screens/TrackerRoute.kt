/*
 * Guests see a sign-in prompt that navigates to "auth"; signed-in users get a lazy list of their
 * transactions. On each recomposition the list sorts store.state.transactions newest first, groups
 * them by day key and emits a header item per day, followed by that day's rows. A summary card
 * from trackerSummaryItem receives this month's spending. A local flag, set by the header button
 * or the empty state and cleared by the sheet's onDismiss, shows the add sheet. The same coroutine
 * scope is handed to the sheet and to every row.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.dayKeyOf
import cn.telnonor.app.data.getTr
import cn.telnonor.app.data.isSameMonth
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2

/**
 * 记账 Tab：访客只看到登录引导；登录后是本月结余卡片、按天分组的账目（新的在前）和记一笔。
 */
@Composable
fun TrackerRoute(store: AppStore, navController: NavHostController) {
    // Plain remember, so an open sheet is closed again after recreation.
    var showAddSheet by remember { mutableStateOf(false) }
    // Tied to this composition: work launched from rows or the sheet is cancelled when the tab
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Returns before any list data is computed; the guest screen has no add sheet.
    if (store.isGuest) {
        TrackerGuest(onSignIn = { navController.navigate("auth") })
        return
    }

    // Newest first; the day keys (yyyy-MM-dd) sort newest first as well.
    val sorted = store.state.transactions.sortedWith(TransactionsByTsDescending())
    // groupBy keeps the sorted order inside each group, so every day's rows are newest first too.
    val byDay = sorted.groupBy { dayKeyOf(it.ts) }
    // The keys are sorted separately because groupBy orders them by first appearance. Descending
    // string order equals newest day first only because the key is zero-padded year-month-day.
    val days = byDay.keys.sortedWith(DescendingStrings())
    // Only this month's spending goes to the summary card; income is left out.
    val monthOut = sorted.filter { it.kind == "out" && isSameMonth(it.ts) }

    Box(Modifier.fillMaxSize().background(bbBg)) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(getTr("记账"), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = bbInk,
                        modifier = Modifier.weight(1f))
                    DuoButton(
                        onClick = { showAddSheet = true },
                        radius = 12.dp,
                        padding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text("+ " + getTr("记一笔"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            trackerSummaryItem(navController, store, monthOut)
            // The empty state sits below the summary card, which is still added when there are no
            // transactions.
            if (sorted.isEmpty()) {
                item { TrackerEmpty(onAdd = { showAddSheet = true }) }
            }
            days.forEach { day ->
                val dayTxs = byDay.getValue(day)
                // The header total counts spending only; income that day does not reduce it.
                val dayOut = dayTxs.filter { it.kind == "out" }.sumOf { it.amount }
                // The "day:" prefix keeps header keys apart from the row keys built from it.id,
                // since keys must be unique across the whole LazyColumn.
                item(key = "day:$day") { DayHeaderRowContent(dayTxs, dayOut) }
                // Rows are addressed by index into dayTxs, and the row content receives the same
                // list, the store and the shared scope.
                items(
                    dayTxs.size,
                    key = ItemKeyAt({ it.id }, dayTxs),
                    contentType = ItemContentTypeAt(NoContentType, dayTxs),
                ) { index -> TransactionItemContent(dayTxs, store, scope, index) }
            }
        }

        // Drawn after the list so the sheet covers it.
        if (showAddSheet) {
            // Drawn after the list so it covers it; only its onDismiss clears the flag.
            AddSheet(store = store, scope = scope, onDismiss = { showAddSheet = false })
        }
    }
}

/**
 * Replaces the whole tab for guests; onSignIn carries the caller's navigation.
 */
@Composable
private fun TrackerGuest(onSignIn: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(bbBg).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.AutoMirrored.Filled.ListAlt, contentDescription = null, modifier = Modifier.size(48.dp), tint = bbGreen)
        Text(getTr("登录后开始记账"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = bbInk,
            modifier = Modifier.padding(top = 16.dp))
        Text(getTr("你的每一笔记账都会安全同步到自己的账号，换设备登录也不会丢。"), fontSize = 14.sp, color = bbInk2,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
        DuoButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
            Text(getTr("登录 / 注册"), color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * An item inside the list; its button opens the same add sheet as the header's "+" button.
 */
@Composable
private fun TrackerEmpty(onAdd: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(getTr("还没有记录"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = bbInk)
        Text(getTr("从今天开始，记录一次真实的消费选择。"), fontSize = 13.sp, color = bbInk2,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
        DuoButton(
            onClick = onAdd,
            modifier = Modifier.padding(top = 18.dp),
            padding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
        ) {
            Text(getTr("记录第一次选择"), color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
