/*
 * Shows this week's or this month's bookkeeping. It filters the store's transactions by the chosen
 * period and derives income, spending, net and spending per category, then shows them in cards
 * next to the all-time net from store.getTotalNet(). The same figures are written into a question
 * for store.aiChat. A LaunchedEffect runs that request, keyed on the question and a retry counter.
 * The last card shows one of four states, chosen from the empty check, analysis and failed. The
 * period choice is saveable, while the analysis state is plain remember.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.categoryLabel
import cn.telnonor.app.data.getTr
import cn.telnonor.app.data.isSameMonth
import cn.telnonor.app.data.isThisWeek
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.catIcon
import cn.telnonor.app.ui.components.markdownToAnnotated
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbRed
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

/**
 * 记账总结：本周/本月的结余、支出、收入和笔数，累计结余，钱花在哪儿，以及请 AI 搭子看一眼这些数字。
 */
@Composable
fun SummaryRoute(store: AppStore, navController: NavHostController) {
    // false means the month view; rememberSaveable keeps the choice across configuration changes.
    var week by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from store.state, so the figures follow added or deleted
    // transactions.
    val txs = store.state.transactions.filter { if (week) isThisWeek(it.ts) else isSameMonth(it.ts) }
    // Only kinds "out" and "in" enter the sums; a transaction of any other kind is still counted
    // in txs.size.
    val spent = txs.filter { it.kind == "out" }.sumOf { it.amount }
    val earned = txs.filter { it.kind == "in" }.sumOf { it.amount }
    // Example: earned 300 and spent 420 give net −120, which the card shows in red as "−¥120".
    val net = earned - spent
    // Biggest category first.
    val byCat = txs.filter { it.kind == "out" }.groupBy { it.cat }
        .map { (cat, list) -> cat to list.sumOf { it.amount } }
        .sortedByDescending { it.second }

    // The question holds the figures shown above, so it changes (and is asked again) with them.
    val question = buildString {
        append(if (week) "这是我本周的记账：" else "这是我本月的记账：")
        // moneyText drops whole decimals, so 12.0 is written as 12 and 12.5 as 12.50.
        append("结余 ¥${moneyText(net)}，支出 ¥${moneyText(spent)}，收入 ¥${moneyText(earned)}，共 ${txs.size} 笔。")
        if (byCat.isNotEmpty()) {
            append("支出分类：")
            // Categories follow byCat's order, largest spending first, each with its display
            // label.
            append(byCat.joinToString("，") { (cat, amount) -> "${categoryLabel(cat)} ¥${moneyText(amount)}" })
            append("。")
        }
        append("请用三两句话帮我看看花得怎么样，给一个小建议。")
        // The language check is part of the string, so switching to English also changes the
        // effect's key.
        if (BBLang.isEN) append(" Please answer in English.")
    }
    // attempt is only a key: the retry button increments it to restart the effect with an
    // unchanged question.
    var attempt by remember { mutableIntStateOf(0) }
    // null means no reply yet. This is plain remember, so after recreation the reply is fetched
    // again.
    var analysis by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A change to either key cancels the running request and starts a new one.
    LaunchedEffect(question, attempt) {
        // Both are reset first, so the card goes back to the loading row while the new request
        // runs.
        analysis = null
        failed = false
        // txs is the list captured in this composition; when it is empty, no request is sent and
        // the card shows the empty text.
        if (txs.isEmpty()) return@LaunchedEffect
        try {
            analysis = store.aiChat(question)
        } catch (e: Exception) {
            // Cancellation is rethrown so that a key change or leaving the screen ends the effect
            // quietly instead of marking it failed.
            if (e is CancellationException) throw e
            failed = true
        }
    }

    BbDetailScaffold(title = getTr("记账总结"), onBack = { navController.popBackStack() }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(bbBg)
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both toggles write the same flag, so exactly one of them is selected at any
                // time.
                KindToggle(getTr("本周"), week, Modifier.weight(1f)) { week = true }
                KindToggle(getTr("本月"), !week, Modifier.weight(1f)) { week = false }
            }

            Column(Modifier.fillMaxWidth().bbCard(radius = 12.dp).padding(16.dp)) {
                Text(getTr(if (week) "本周结余" else "本月结余"), color = bbInk2, fontSize = 12.sp)
                Text(
                    signedMoney(net),
                    color = if (net >= 0) bbGreen else bbRed,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    SummaryFigure(getTr(if (week) "本周支出" else "本月支出"), "¥" + moneyText(spent), Modifier.weight(1f))
                    SummaryFigure(getTr(if (week) "本周收入" else "本月收入"), "¥" + moneyText(earned), Modifier.weight(1f))
                    SummaryFigure(getTr(if (week) "本周笔数" else "本月笔数"), txs.size.toString(), Modifier.weight(1f))
                }
            }

            Row(
                Modifier.fillMaxWidth().bbCard(radius = 12.dp).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(getTr("累计结余"), color = bbInk2, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // getTotalNet takes no period argument, so the week/month toggle does not feed
                // into this figure.
                val total = store.getTotalNet()
                Text(signedMoney(total), color = if (total >= 0) bbGreen else bbRed, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            Text(getTr("钱花在哪儿"), color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Column(
                Modifier.fillMaxWidth().bbCard(radius = 12.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Empty whenever the period has no "out" transactions, even if it has income.
                if (byCat.isEmpty()) Text(getTr("还没有记录"), color = bbInk2, fontSize = 14.sp)
                byCat.forEach { (cat, amount) ->
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // customCats is passed so that user-defined categories also resolve to
                            // an icon.
                            Icon(catIcon(cat, store.state.customCats), contentDescription = null,
                                modifier = Modifier.size(18.dp), tint = bbGreen)
                            Text(categoryLabel(cat), color = bbInk, fontSize = 14.sp,
                                modifier = Modifier.weight(1f).padding(start = 8.dp))
                            Text("¥" + moneyText(amount), color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Each bar is the category's share of the period's spending; for example,
                        // 30 out of 120 spent gives 0.25.
                        LinearProgressIndicator(
                            progress = { (amount / spent).toFloat() },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = bbGreen,
                            trackColor = bbLine,
                        )
                    }
                }
            }

            Text(getTr("搭子帮你看看"), color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Column(
                Modifier.fillMaxWidth().bbCard(radius = 12.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val text = analysis
                // Order matters: the empty check comes first, then a reply, then a failure;
                // anything else is the loading row.
                when {
                    txs.isEmpty() -> Text(getTr("还没有记录"), color = bbInk2, fontSize = 14.sp)
                    // The reply is rendered as markdown rather than shown as raw text.
                    text != null -> Text(markdownToAnnotated(text), color = bbInk, fontSize = 14.sp)
                    failed -> {
                        Text(getTr("哎呀，刚才没连上 AI 😅 点下方「再分析一次」我再帮你看看。"), color = bbInk2, fontSize = 14.sp)
                        // Bumping attempt changes an effect key, which clears failed and sends the
                        // question again.
                        DuoButton(onClick = { attempt++ }, modifier = Modifier.fillMaxWidth()) {
                            Text(getTr("再分析一次"), color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = bbGreen, strokeWidth = 2.dp)
                        Text(getTr("正在分析你的花销…"), color = bbInk2, fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp))
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Value above its label; the caller's weighted modifier spreads three of these evenly across the
 * row.
 */
@Composable
private fun SummaryFigure(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = bbInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = bbInk2, fontSize = 12.sp)
    }
}

/**
 * The sign comes from v and the digits from abs(v): −12.5 gives "−¥12.50" and 0 gives "¥0". The
 * minus is the typographic sign, matching TxRow.
 */
private fun signedMoney(v: Double): String = (if (v >= 0) "" else "−") + "¥" + moneyText(abs(v))
