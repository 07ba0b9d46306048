/*
 * Builds the home tab as one vertically scrolling column of cards: a centred title block, a
 * feedback banner, a story card, an entry card for recording a choice, a daily blitz card, a
 * four-number weekly summary and a card that opens the "ai" tab. HomeRoute only forwards its
 * arguments to HomeScreen. All counts are read from AppStore while composing, so they refresh
 * whenever HomeScreen recomposes. Card taps either pass a route name to navigateTab or flip a
 * local flag that shows AddSheet. StoryHero and WeekGrid take plain values and callbacks rather
 * than the store.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.getTr
import cn.telnonor.app.data.isThisWeek
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.rememberAssetImage
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine

/** 首页 Tab 的路由入口。 */
@Composable
fun HomeRoute(store: AppStore, navController: NavHostController) {
    // Passing a NavHostController where HomeScreen expects a NavController works because
    // NavHostController is a subclass of NavController.
    HomeScreen(store, navController)
}

@Composable
fun HomeScreen(store: AppStore, nav: NavController) {
    // The flag is held with remember rather than rememberSaveable, so it survives recomposition
    // but resets to false if the screen leaves composition or the activity is recreated.
    var showAddSheet by remember { mutableStateOf(false) }
    // This is recomputed on every recomposition by testing each transaction's ts with isThisWeek;
    // for example, two of five transactions passing gives 2, and an empty list gives 0.
    val choicesRecorded = store.state.transactions.count { isThisWeek(it.ts) }

    // Background is applied before verticalScroll so it fills the viewport, while the horizontal
    // padding comes after it and so insets the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .background(bbBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 22.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "省钱搭子",
                color = bbInk,
                fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 5.sp,
            )
            Text(
                "TELNONOR",
                color = bbInk2,
                fontSize = 10.sp,
                letterSpacing = 6.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        FeedbackBanner(store, nav)

        // ===== 1. 今日故事 HeroCard =====
        SectionHeader(title = getTr("今 日 故 事"), linkText = getTr("全部故事"), onAllClick = { navigateTab(nav, "story") })
        Spacer(Modifier.height(14.dp))
        // The section link and the hero button both go to the same "story" route.
        StoryHero(onClick = { navigateTab(nav, "story") })

        Spacer(Modifier.height(14.dp))

        // ===== 2. 步骤卡：记录一次选择 =====
        Box(
            Modifier.fillMaxWidth().bbCard(radius = 8.dp)
                .clickable {
                    // isGuest is read at tap time, so a guest is sent to the "auth" route and the
                    // sheet is only opened for a signed-in user.
                    if (store.isGuest) nav.navigate("auth") else showAddSheet = true
                }
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 38dp square with a 1dp bbLine border and an 8dp corner radius, the same radius
                // as the surrounding card.
                Box(
                    Modifier
                        .size(38.dp)
                        .border(1.dp, bbLine, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, null, tint = bbInk) }
                // weight(1f) gives the text column all leftover width, which pushes the arrow icon
                // to the trailing edge.
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(getTr("记录一次选择"), color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(getTr("每一笔消费，都是一次决定"), color = bbInk2, fontSize = 12.sp)
                }
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = bbInk2)
            }
        }

        Spacer(Modifier.height(24.dp))

        // ===== 3. DailyBlitzCard =====
        DailyBlitzCard(store, nav)

        Spacer(Modifier.height(26.dp))

        // ===== 4. 本周概览 =====
        SectionHeader(title = getTr("本 周 概 览"))
        Spacer(Modifier.height(2.dp))
        // Only choicesRecorded is computed on this screen; the other three counts come straight
        // from the store.
        WeekGrid(
            storiesCompleted = store.storiesCompleted,
            choicesRecorded = choicesRecorded,
            codexUnlocked = store.codexUnlocked,
            lessonsCompleted = store.lessonsCompleted,
        )

        Spacer(Modifier.height(26.dp))

        // ===== 5. 搭子说 =====
        SectionHeader(title = getTr("搭 子 说"))
        Spacer(Modifier.height(2.dp))
        // The whole card, not just the bottom link row, is the tap target for the "ai" route.
        Column(
            Modifier.fillMaxWidth().bbCard(radius = 8.dp)
                .clickable { navigateTab(nav, "ai") }
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(getTr("做选择前，先停三秒"), color = bbInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(getTr("想要还是需要？这一笔花完，未来的你会感谢现在的决定吗？"), color = bbInk2, fontSize = 14.sp)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(getTr("找搭子复盘一下"), color = bbInk, fontSize = 12.sp)
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward, null,
                    modifier = Modifier.size(14.dp).padding(start = 2.dp),
                    tint = bbInk,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
    }

    // AddSheet is emitted after the scrolling Column so it draws above it. Its onDismiss callback is
    // the only shown path that clears the flag.
    if (showAddSheet) {
        // Because rememberCoroutineScope is called inside the if, a new scope is created each time
        // the sheet appears and is cancelled when the sheet leaves composition.
        AddSheet(store = store, scope = rememberCoroutineScope(), onDismiss = { showAddSheet = false })
    }
}

@Composable
private fun StoryHero(onClick: () -> Unit) {
    // The result may be null, and the check below handles that; in that case the 160dp banner
    // shows only its cream background and the label.
    val img = rememberAssetImage("scenes/scene_month_life_s1.jpg")
    Column(Modifier.fillMaxWidth().bbCard(radius = 8.dp)) {
        Box(Modifier.fillMaxWidth().height(160.dp).background(Color(0xFFFFF4DF))) {
            if (img != null) {
                Image(img, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The label comes after the image inside the Box, so it is drawn over the image's
            // top-left corner.
            Text(
                "📍 " + getTr("今天"),
                color = Color(0xFF8A5A2B),
                fontSize = 12.sp,
                modifier = Modifier.padding(12.dp),
            )
        }
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    getTr("消费观念"),
                    color = Color(0xFF8A5A2B),
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFFFF4DF))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
                Text("⏱ " + getTr("3分钟"), color = bbInk2, fontSize = 11.sp)
            }
            Text(getTr("一个月生活费大作战"), color = bbInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(getTr("这个月有 ¥1000，看看你能不能稳稳花到月底。"), color = bbInk2, fontSize = 14.sp)
            // The button reuses the same onClick the caller passed in, so it triggers the same
            // navigation as the section link.
            DuoButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                content = { Text(getTr("▶ 开始挑战") + " · " + getTr("3分钟")) },
            )
        }
    }
}

@Composable
private fun WeekGrid(
    storiesCompleted: Int,
    choicesRecorded: Int,
    codexUnlocked: Int,
    lessonsCompleted: Int,
) {
    // The order of these label-to-count pairs fixes the left-to-right order of the cells.
    val cells = listOf(
        getTr("完成故事") to storiesCompleted,
        getTr("记录选择") to choicesRecorded,
        getTr("解锁图鉴") to codexUnlocked,
        getTr("学完课程") to lessonsCompleted,
    )
    Column {
        Row(Modifier.fillMaxWidth()) {
            // Each Pair is destructured into label and value, and the index is used only to decide
            // where the separators go.
            cells.forEachIndexed { i, (label, value) ->
                Column(
                    Modifier.weight(1f).padding(vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(value.toString(), color = bbInk, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                    Text(label, color = bbInk2, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // Separators go only between cells: with four cells, indices 0, 1 and 2 each get
                // one, giving three vertical lines and none after the last cell.
                if (i < cells.size - 1) {
                    // align(Alignment.CenterVertically) comes from the Row scope and centres the
                    // 54dp line against the taller cell columns.
                    Box(Modifier.width(1.dp).height(54.dp).background(bbLine).align(Alignment.CenterVertically))
                }
            }
        }
        // A full-width rule under the row closes off the grid.
        HorizontalDivider(color = bbLine)
    }
}
