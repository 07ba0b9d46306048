package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.blitzTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.BbGreen
import cn.telnonor.app.ui.theme.BbInk
import cn.telnonor.app.ui.theme.BbInk2

// The Blitz hub screen: a scaffolded page with a daily challenge card, a review
// entry for mistakes, and the list of question packs.

@Composable
fun BlitzHubScreen(store: AppStore, nav: NavController) {
    val repo = store.blitz
    // The value is discarded on purpose. Keep this read at the top so it runs on every
    // recomposition, before progress or bank are touched.
    repo.revision // make reads reactive

    fun tr(z: String) = z.blitzTr
    // The same function maps both pack.tint for the tile background and pack.fg for the icon
    // colour.
    val tint = ::packTint

    BbDetailScaffold(tr("快答挑战"), { nav.popBackStack() }) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                tr("限时作答，越快分越高；连对有奖励。每道题答完，都会告诉你为什么。"),
                color = BbInk2,
                fontSize = 14.sp,
            )

            DailyBlitzCard(store, nav, false)

            // The review row appears only when at least one mistake is recorded, and its
            // right-hand label is that count.
            if (repo.progress.mistakes.isNotEmpty()) {
                val n = repo.progress.mistakes.size
                Row(
                    Modifier.fillMaxWidth().bbCard()
                        .clickable { nav.navigate("blitz/review/_") }
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Refresh, null, tint = BbGreen)
                    Text(tr("错题重练"), Modifier.weight(1f).padding(start = 12.dp),
                        color = BbInk, fontWeight = FontWeight.SemiBold)
                    Text("$n", color = BbInk2)
                }
            }

            SectionHeader(tr("题 包"))
            repo.bank.packs.forEach { pack ->
                Row(
                    Modifier.fillMaxWidth().bbCard()
                        .clickable { nav.navigate("blitz/pack/${pack.id}") }
                        .testTag("blitz.pack.${pack.id}")
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                            .background(tint(pack.tint)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pack ids not listed here fall back to the pie-chart icon, so a new pack
                        // still renders without adding a case.
                        val icon = when (pack.id) {
                            "save" -> Icons.Filled.Eco
                            "scam" -> Icons.Filled.Shield
                            "wantneed" -> Icons.Filled.Balance
                            "traps" -> Icons.Filled.ShoppingCart
                            "credit" -> Icons.Filled.CreditCard
                            else -> Icons.Filled.PieChart
                        }
                        Icon(icon, null, tint = tint(pack.fg))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(pack.name(BBLang.isEN()), color = BbInk, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold)
                        // best() is only read once played() is true; an unplayed pack shows the
                        // placeholder text instead of a score.
                        val right = if (repo.progress.played(pack.id))
                            "${tr("最好成绩")} ${repo.progress.best(pack.id)}" else tr("还没挑战")
                        Text("${choose("8 道题", "8 questions")} · $right", color = BbInk2, fontSize = 12.sp)
                    }
                    Icon(Icons.Filled.ChevronRight, null, tint = BbInk2)
                }
            }
        }
    }
}
