package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbSurface

/**
 * These must match the route strings in NavHost and in BbBottomBar's tabs exactly, or a tab root
 * would lose its bar.
 */
private val TAB_ROUTES = listOf("home", "tracker", "story", "ai", "profile")

/**
 * 五个主 Tab 加二级页面的路由。只有当前路由属于 [TAB_ROUTES] 时才显示底部条。
 */
@Composable
fun MainScaffold(store: AppStore) {
    val unread by store.feedback.unread.collectAsState()
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The route is null before the graph is set and is the pattern string for argument routes such
    // as "game/{id}", so in both cases the bar is hidden.
    val showBar = route in TAB_ROUTES
    val ctx = LocalContext.current

    // 互动弹窗：时机就绪、位于 Tab 根页面且没有更新弹窗时弹出，并标记为已提示。
    var engagementOpen by remember { mutableStateOf(false) }
    // Reruns whenever readiness, tab-root status or the update dialog changes, so a prompt held
    // back by an update dialog or a sub-page fires once that clears. The prompt is marked before
    // the dialog opens, so it counts even if dismissed.
    LaunchedEffect(store.engagementReady, showBar, store.update) {
        if (store.engagementReady && showBar && store.update == null) {
            store.markEngagementPrompted()
            engagementOpen = true
        }
    }

    // openStories 置位时切到故事 Tab 并清零
    LaunchedEffect(store.openStories) {
        if (store.openStories) {
            navigateTab(nav, "story")
            // Clearing the flag reruns this effect, but the check above then skips it, so the
            // navigation happens once per request.
            store.openStories = false
        }
    }

    Scaffold(
        bottomBar = {
            if (showBar) BbBottomBar(
                current = route ?: "home",
                unread = unread,
                onSelect = { dest -> navigateTab(nav, dest) },
            )
        },
        containerColor = bbBg,
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "home",
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            composable("home") { HomeRoute(store = store, navController = nav) }
            composable("tracker") { TrackerRoute(store = store, navController = nav) }
            composable("story") { StoryRoute(store = store, navController = nav) }
            composable("ai") { AiScreen() }
            composable("profile") { ProfileRoute(store = store, navController = nav) }

            composable("summary") { SummaryRoute(store = store, navController = nav) }
            composable("codex") { CodexRoute(store = store, navController = nav) }
            composable("challenges") { ChallengesRoute(store = store, navController = nav) }
            composable("feedback") { FeedbackRoute(store = store, navController = nav) }
            composable("feedback/thread/{id}") { FeedbackThreadRoute(store = store, navController = nav) }
            composable("blitz") { BlitzRoute(store = store, navController = nav) }
            composable("blitz/{mode}/{pack}") { BlitzModeRoute(store = store, navController = nav) }
            composable("auth") { AuthRoute(store = store, navController = nav) }

            composable("game/{id}") { GameRoute(store = store, navController = nav) }
            composable("lesson/{id}") { LessonRoute(store = store, navController = nav) }
            // 法律文档页
            composable("legal/{which}") { LegalRoute(navController = nav) }
        }
    }

    if (engagementOpen) {
        EngagementDialog(
            onRate = {
                engagementOpen = false
                openStoreRating(ctx)
            },
            onFeedback = {
                engagementOpen = false
                nav.navigate("feedback")
            },
            onDismiss = { engagementOpen = false },
        )
    }
}

/** 切 Tab：弹回起始页并保存/恢复各 Tab 的栈状态，避免重复入栈。 */
fun navigateTab(nav: NavController, dest: String) {
    nav.navigate(dest) {
        // Popping to the start destination keeps the back stack one tab deep. Saving state lets a
        // tab come back with its own sub-pages when reselected.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * 底部 Tab 条：选中项为绿色图标和文字，未选中为 bbInk2。
 */
@Composable
private fun BbBottomBar(current: String, unread: Int, onSelect: (String) -> Unit) {
    // The order here sets the left-to-right order of the bar.
    val tabs = listOf(
        Tab("home", getTr("首页"), Icons.Filled.Home),
        Tab("tracker", getTr("记账"), Icons.AutoMirrored.Filled.ListAlt),
        Tab("story", getTr("故事"), Icons.Filled.Book),
        Tab("ai", getTr("AI搭子"), Icons.Filled.ChatBubble),
        Tab("profile", getTr("我的"), Icons.Filled.Person),
    )
    NavigationBar(
        containerColor = bbSurface,
        tonalElevation = 0.dp,
    ) {
        tabs.forEach { t ->
            NavigationBarItem(
                selected = current == t.route,
                onClick = { onSelect(t.route) },
                icon = { TabIcon(t, unread) },
                label = { TabLabel(t) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = bbGreen,
                    selectedTextColor = bbGreen,
                    indicatorColor = Color(0x223E5F4D),
                    unselectedIconColor = bbInk2,
                    unselectedTextColor = bbInk2,
                ),
            )
        }
    }
}

/** 底部条的一个 Tab：路由、显示文字与图标。 */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/** Tab 图标；「我的」在有未读的反馈回复时带红色数字角标（问题反馈页在「我的」里）。 */
@Composable
private fun TabIcon(tab: Tab, unread: Int) {
    if (tab.route == "profile" && unread > 0) {
        BadgedBox(badge = { Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
            Icon(tab.icon, contentDescription = null)
        }
    } else {
        Icon(tab.icon, contentDescription = null)
    }
}

@Composable
private fun TabLabel(tab: Tab) {
    Text(tab.label, fontSize = 11.sp)
}
