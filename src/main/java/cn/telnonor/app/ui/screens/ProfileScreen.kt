/*
 * Renders the profile tab as one scrolling column whose rows read counts and flags from AppStore,
 * and on tap either navigate by route string or set a remembered boolean that opens a dialog.
 * ProfileScreen declares five such booleans, and each dialog is drawn after the column only while
 * its flag is true, so every close path sets the flag back to false. SummaryCard, ProfileSection
 * and RowLabel supply the repeated layout. EditNicknameDialog and DeleteAccountDialog keep their
 * own input state and report back through callbacks. Sharing builds ACTION_SEND chooser intents,
 * and any failure to launch them is swallowed.
 */
package cn.telnonor.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.Content
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbBlue
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbRed
import cn.telnonor.app.ui.theme.bbSurface
import kotlinx.coroutines.launch

/**
 * Passes the NavHostController straight on as the NavController that ProfileScreen expects, adding
 * no state of its own.
 */
@Composable
fun ProfileRoute(store: AppStore, navController: NavHostController) = ProfileScreen(store, navController)

/** 退出登录：回到本机访客数据，App 保持打开。 */
suspend fun signOut(store: AppStore) = store.logout()

/** Profile tab: user summary, stats and entries to the other screens. */
@Composable
fun ProfileScreen(store: AppStore, nav: NavController) {
    // Collected as Compose state so the feedback row's subtitle recomposes whenever the unread
    // count changes.
    val fbUnread by store.feedback.unread.collectAsState()
    val ctx = LocalContext.current
    // The scope is tied to this composition and is used for the suspend signOut call, so that
    // coroutine is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each flag below opens exactly one dialog drawn after the main column, and each click handler
    // sets only its own flag.
    var editNick by remember { mutableStateOf(false) }
    var delete by remember { mutableStateOf(false) }
    var reset by remember { mutableStateOf(false) }
    var sync by remember { mutableStateOf(false) }
    var lang by remember { mutableStateOf(false) }

    // A missing user or an empty ageGroup falls into the empty-string branch. "14+" and
    // "u14-guardian" get fixed labels, and any other value is shown verbatim.
    val ageLabel = when (val a = store.user?.ageGroup.orEmpty()) {
        "14+" -> getTr("14 岁及以上"); "u14-guardian" -> getTr("未满 14 岁"); "" -> getTr("学生"); else -> a
    }
    // Guests see the local-storage notice in place of the age label. Both forms end with
    // recordDays, so a value of 3 renders the days label, then 3, then the unit.
    val sub = if (store.isGuest) "${getTr("游客模式 · 数据保存在本机")} · ${getTr("已记账")} ${store.recordDays} ${getTr("天")}"
    else "$ageLabel · ${getTr("已记账")} ${store.recordDays} ${getTr("天")}"

    // verticalScroll comes before the horizontal padding, so the scroll area spans the full width
    // while its content is inset by 16dp.
    Column(
        Modifier.fillMaxSize().background(bbBg).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        Text(getTr("我的"), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = bbInk,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))

        // hero
        Row(
            Modifier.fillMaxWidth().clickable {
                // Guests are sent to the "auth" route and signed-in users get the nickname dialog.
                // The trailing text and icons below mirror which of the two will happen.
                if (store.isGuest) nav.navigate("auth") else editNick = true
            }.padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip and border use the same 10dp shape, so the outline follows the clipped corners
            // of the 52dp box.
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, bbLine, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Person, null, tint = bbInk) }
            // weight(1f) gives the name column all width left after the avatar and trailing items,
            // which pushes those items to the edges.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(if (store.isGuest) getTr("未登录") else store.displayName, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, color = bbInk)
                Text(sub, fontSize = 12.sp, color = bbInk2)
            }
            if (store.isGuest) {
                Text(getTr("登录 / 注册"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = bbGreen)
                Icon(Icons.Filled.ChevronRight, null, tint = bbInk2, modifier = Modifier.size(16.dp))
            } else {
                Icon(Icons.Filled.Edit, null, tint = bbInk2, modifier = Modifier.size(16.dp))
            }
        }
        HorizontalDivider(color = bbLine)

        // stats summary
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The three cards have equal weight, so they split the row into thirds after the two
            // 10dp gaps. Only the middle card takes its background from the theme; the other
            // colours are literals.
            SummaryCard(getTr("完成故事"), store.storiesCompleted, bg = Color(0xFFE4EFE7), fg = Color(0xFF35583F), modifier = Modifier.weight(1f))
            SummaryCard(getTr("解锁图鉴"), store.codexUnlocked, bg = bbBlue, fg = Color(0xFF3A5A78), modifier = Modifier.weight(1f))
            SummaryCard(getTr("记账天数"), store.recordDays, bg = Color(0xFFFFF4DF), fg = Color(0xFF8A5A2B), modifier = Modifier.weight(1f))
        }

        // LEARNING
        ProfileSection(getTr("故 事 与 学 习")) {
            // The story and lesson rows both go through navigateTab with "story", while the codex
            // and challenges rows call nav.navigate directly. Each total comes from the size of a
            // Content list.
            RowLabel(Icons.Filled.AutoStories, getTr("已通关故事"), "${store.storiesCompleted} / ${Content.stories.size}") {
                navigateTab(nav, "story")
            }
            RowLabel(Icons.Filled.ViewAgenda, getTr("已解锁图鉴"), "${store.codexUnlocked} / ${Content.codex.size}") { nav.navigate("codex") }
            RowLabel(Icons.Filled.PlayCircle, getTr("理财课程"), "${getTr("已完成")} ${store.lessonsCompleted}/${Content.lessons.size}") {
                navigateTab(nav, "story")
            }
            // With no active challenges the subtitle becomes a prompt rather than a zero count.
            RowLabel(Icons.Filled.Flag, getTr("我的挑战"), if (store.activeChallengeCount > 0) "${store.activeChallengeCount} ${getTr("个进行中")}" else getTr("去看看")) { nav.navigate("challenges") }
        }

        // RECORDS
        ProfileSection(getTr("我 的 记 录")) {
            RowLabel(Icons.AutoMirrored.Filled.ListAlt, getTr("消费选择记录"), "${store.outCount} ${getTr("次")}") {
                navigateTab(nav, "tracker")
            }
        }

        // ACCOUNT
        ProfileSection(getTr("账 户")) {
            // Guests get a sign-in row plus a sync row marked not enabled, while signed-in users
            // get only the enabled sync row. Both rows open the same dialog, whose text branches
            // on isGuest again.
            if (store.isGuest) {
                RowLabel(Icons.Filled.Person, getTr("登录 / 注册"), getTr("同步与找回数据")) { nav.navigate("auth") }
                RowLabel(Icons.Filled.CloudDone, getTr("云端同步"), getTr("未开启")) { sync = true }
            } else {
                RowLabel(Icons.Filled.CloudDone, getTr("云端同步"), getTr("已开启")) { sync = true }
            }
            // Unlike the header, this row opens the nickname dialog for guests too.
            RowLabel(Icons.Filled.Edit, getTr("编辑昵称")) { editNick = true }
            // exportJson is called at tap time, so the shared text reflects the store at that
            // moment.
            RowLabel(Icons.Filled.IosShare, getTr("导出数据")) { shareText(ctx, store.exportJson()) }
            // The %d placeholder is filled with the unread count. At zero the subtitle is null, so
            // RowLabel draws none and the red subColor has no effect.
            RowLabel(Icons.Filled.BugReport, getTr("问题反馈"), if (fbUnread > 0) String.format(getTr("%d 条新回复"), fbUnread) else null, subColor = bbRed) { nav.navigate("feedback") }
            RowLabel(Icons.Filled.StarOutline, getTr("去应用商店评分")) { openStoreRating(ctx) }
            // Takes the store itself rather than an onClick, so its behaviour lives entirely in
            // ReminderToggleRow.
            ReminderToggleRow(store)
            RowLabel(Icons.Filled.Redeem, getTr("推荐给朋友")) { shareApp(ctx) }
            // The subtitle reads BBLang.isEN on each composition, so it shows the current
            // language.
            RowLabel(Icons.Filled.Public, getTr("语言"), if (BBLang.isEN) "English" else "中文") { lang = true }
            RowLabel(Icons.Filled.Refresh, getTr("恢复默认数据")) { reset = true }
            // Sign-out and account deletion are offered only to signed-in users.
            if (!store.isGuest) {
                RowLabel(Icons.AutoMirrored.Filled.ExitToApp, getTr("退出登录"), titleColor = bbRed) {
                    // No loading flag or dialog wraps this call; the screen shows nothing while
                    // signOut runs.
                    scope.launch { signOut(store) }
                }
                RowLabel(Icons.Filled.Delete, getTr("删除账号"), titleColor = bbRed) { delete = true }
            }
        }

        // The two legal links navigate to routes under "legal/", with a plain separator between
        // them.
        Row(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalArrangement = Arrangement.Center) {
            Text(getTr("用户协议"), color = bbInk, fontSize = 12.sp,
                modifier = Modifier.clickable { nav.navigate("legal/terms") })
            Text("  ·  ", color = bbInk2, fontSize = 12.sp)
            Text(getTr("隐私政策"), color = bbInk, fontSize = 12.sp,
                modifier = Modifier.clickable { nav.navigate("legal/privacy") })
        }
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("省钱搭子 TelnoNor", color = bbInk2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(getTr("陪你把每一次选择，变成更好的决定"), color = bbInk2, fontSize = 11.sp)
        }
    }

    // The flag is cleared only after updateNickname returns from the save callback. Cancel clears
    // it without saving.
    if (editNick) EditNicknameDialog(store.displayName, { store.updateNickname(it); editNick = false }, { editNick = false })
    if (lang) {
        AlertDialog(
            onDismissRequest = { lang = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { lang = false }) { Text(getTr("关闭"), color = bbGreen) } },
            title = { Text(getTr("语言 / Language")) },
            text = {
                Column {
                    // Each choice passes a language code to BBLang.set and closes the dialog.
                    // confirmButton is empty, so the only button is Close.
                    Text("中文", Modifier.fillMaxWidth().clickable { BBLang.set("zh"); lang = false }.padding(vertical = 12.dp), color = bbInk, fontSize = 16.sp)
                    Text("English", Modifier.fillMaxWidth().clickable { BBLang.set("en"); lang = false }.padding(vertical = 12.dp), color = bbInk, fontSize = 16.sp)
                }
            },
            containerColor = bbSurface,
        )
    }
    // The dialog gets the store directly, and its single callback clears the flag on both cancel
    // and successful deletion.
    if (delete) DeleteAccountDialog(store) { delete = false }
    // This is purely informational; its one button and an outside tap both just clear the flag.
    if (sync) AlertDialog(
        onDismissRequest = { sync = false },
        confirmButton = { TextButton(onClick = { sync = false }) { Text(getTr("知道了"), color = bbGreen) } },
        title = { Text(getTr("云端同步")) },
        text = { Text(getTr(if (store.isGuest) "登录后，你的记账和故事进度会自动同步到云端，换设备也不会丢。现在的数据只保存在这台手机上。"
            else "你的数据已安全保存到你的账号，换个设备登录也能看到自己的记录。")) },
        containerColor = bbSurface,
    )
    // Confirm calls store.resetData synchronously inside the click handler and then closes. Cancel
    // and dismiss close without touching data.
    if (reset) AlertDialog(
        onDismissRequest = { reset = false },
        confirmButton = { TextButton(onClick = { store.resetData(); reset = false }) { Text(getTr("重置"), color = bbRed) } },
        dismissButton = { TextButton(onClick = { reset = false }) { Text(getTr("取消"), color = bbInk2) } },
        title = { Text(getTr("恢复默认数据？")) },
        text = { Text(getTr("将清空你的记账、故事通关、挑战等全部数据并重新开始，此操作不可撤销。")) },
        containerColor = bbSurface,
    )
}

/**
 * The caller supplies the modifier, which carries the weight. The title uses the same colour at
 * 85% alpha beneath the number.
 */
@Composable
private fun SummaryCard(title: String, value: Int, bg: Color, fg: Color, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(bg).padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(value.toString(), color = fg, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(title, color = fg.copy(alpha = 0.85f), fontSize = 12.sp)
    }
}

/**
 * The header Text and the content Column are emitted as siblings, so they stack only because the
 * enclosing Column stacks its children.
 */
@Composable
private fun ProfileSection(title: String, content: @Composable () -> Unit) {
    Text(
        title, fontSize = 12.sp, color = bbInk2, letterSpacing = 2.sp,
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 24.dp, bottom = 2.dp)
    )
    Column { content() }
}

/**
 * The whole row is the click target. A null subtitle draws nothing, and each row ends with its own
 * divider.
 */
@Composable
private fun RowLabel(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    titleColor: Color = bbInk,
    subColor: Color = bbInk2,
    onClick: () -> Unit
) {
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 2.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon turns red only when titleColor equals bbRed exactly; any other custom title
            // colour leaves the icon grey.
            Icon(icon, null, tint = if (titleColor == bbRed) bbRed else bbInk2, modifier = Modifier.size(20.dp))
            Text(title, Modifier.padding(start = 13.dp).weight(1f), color = titleColor, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = subColor, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
            Icon(Icons.Filled.ChevronRight, null, tint = bbInk2.copy(alpha = 0.6f), modifier = Modifier.size(18.dp))
        }
        HorizontalDivider(color = bbLine)
    }
}

/**
 * initial is read once into remembered state, so later changes to it do not reset the field while
 * the dialog stays composed. Save ignores input that trims to empty, such as three spaces, but
 * passes a non-blank name untrimmed, so " x " is saved with its spaces.
 */
@Composable
private fun EditNicknameDialog(initial: String, onSave: (String) -> Unit, onCancel: () -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = {
                if (name.trim().isNotEmpty()) onSave(name)
            }) { Text(getTr("保存"), color = bbGreen) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(getTr("取消"), color = bbInk2) } },
        title = { Text(getTr("编辑昵称")) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(getTr("昵称")) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = bbGreen,
                    focusedBorderColor = bbGreen,
                    unfocusedBorderColor = bbLine
                )
            )
        },
        containerColor = bbSurface
    )
}

/**
 * pw, loading and err live only while the dialog is composed, so reopening it starts with an empty
 * password and no error. While loading is true, every close path is ignored.
 */
@Composable
private fun DeleteAccountDialog(store: AppStore, onClose: () -> Unit) {
    val pw = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Outside taps cannot dismiss, so typed input is not lost by a stray tap. A back press still
    // reaches onDismissRequest, which does nothing while a request is running.
    Dialog(
        onDismissRequest = { if (!loading.value) onClose() },
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Column(Modifier.fillMaxWidth().bbCard(radius = 20.dp).padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(getTr("永久删除账号"), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = bbInk)
            Text(getTr("这将永久删除你的账号和所有数据（记账、故事进度、挑战），且无法恢复。"), fontSize = 14.sp, color = bbInk2)
            OutlinedTextField(
                value = pw.value,
                onValueChange = { pw.value = it },
                label = { Text(getTr("登录密码")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = bbGreen,
                    focusedBorderColor = bbGreen,
                    unfocusedBorderColor = bbLine
                )
            )
            if (err.value.isNotEmpty()) Text(err.value, color = bbRed, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel is also ignored mid-request, so the dialog cannot close while
                // deleteAccount is still running.
                TextButton(onClick = { if (!loading.value) onClose() }, modifier = Modifier.weight(1f)) { Text(getTr("取消"), color = bbInk2) }
                DuoButton(
                    onClick = {
                        if (loading.value || pw.value.isEmpty()) return@DuoButton
                        loading.value = true
                        err.value = ""
                        scope.launch {
                            // The server checks the password and deletes the account; success leaves
                            // a guest with the local data and closes the dialog. On failure the
                            // server's message is shown, the local data is left untouched and the
                            // user can retry.
                            if (store.deleteAccount(pw.value)) onClose()
                            else {
                                // Falls back to a fixed message when store.errorMessage is null.
                                err.value = store.errorMessage ?: getTr("删除失败，请稍后重试")
                                // Clearing loading re-enables the button and the close paths, so
                                // the user can edit the password and retry.
                                loading.value = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    fill = bbRed, edge = Color(0xFFB5604F),
                    padding = PaddingValues(vertical = 12.dp),
                    enabled = !loading.value && pw.value.isNotEmpty()
                ) {
                    // The spinner replaces the label while the request runs, keeping the button's
                    // width stable.
                    if (loading.value) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    else Text(getTr("确认删除"), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Wraps the send intent in a chooser. runCatching discards any exception from startActivity, so a
 * failed share does nothing visible.
 */
private fun shareText(ctx: Context, text: String) {
    val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    runCatching { ctx.startActivity(Intent.createChooser(i, getTr("导出数据"))) }
}

/**
 * Builds the same kind of chooser as shareText, but with fixed promotional text plus a link.
 * Launch failures are swallowed in the same way.
 */
private fun shareApp(ctx: Context) {
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, getTr("我在用省钱搭子练财商，故事挺好玩的，推荐你试试！") + " https://app-share.example/android/")
    }
    runCatching { ctx.startActivity(Intent.createChooser(i, getTr("推荐给朋友"))) }
}
