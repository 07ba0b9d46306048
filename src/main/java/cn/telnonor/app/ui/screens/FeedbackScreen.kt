/*
 * Builds the feedback screen, plus an inbox card and a home banner that show replies to earlier
 * feedback. FeedbackScreen holds the form state in remembered Compose state: a note, up to three
 * decoded images and the sending, sent, loading and error flags. The send button hands the note, a
 * diagnostics text and the images' base64 strings to store.sendFeedback. The same diagnostics text
 * is shown on screen and can be shared or copied when sending fails. FeedbackInboxCard and
 * FeedbackBanner only read flows from store.feedback and navigate to the thread page or to the
 * feedback route.
 */
package cn.telnonor.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.FeedbackImage
import cn.telnonor.app.data.bbApiMessage
import cn.telnonor.app.data.feedbackTime
import cn.telnonor.app.data.getTr
import cn.telnonor.app.data.loadFeedbackImage
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbRed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FeedbackRoute(store: AppStore, navController: NavHostController) = FeedbackScreen(store, navController)

@Composable
fun FeedbackScreen(store: AppStore, nav: NavController) {
    // Keyed on Unit, so the forced refresh runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { store.feedback.refresh(force = true) }
    // Read here only to decide, after a successful send, whether to point the user at the inbox
    // card above.
    val unavailable by store.feedback.unavailable.collectAsState()

    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var note by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // Holds at most three images: the picker callback trims each batch to the free slots, and the
    // add button is disabled once three are attached.
    var shots by remember { mutableStateOf(emptyList<FeedbackImage>()) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var loadingImages by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    // The picker always allows three picks, whatever is already attached, so the callback trims
    // the batch itself.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 3),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Launched in the screen's composition scope, so leaving the screen cancels a load in
            // progress.
            coroutineScope.launch {
                loadingImages = true
                error = ""
                try {
                    // Example: with one image attached and three picked, remaining is 2, so the
                    // first two are loaded and the limit message is shown.
                    val remaining = 3 - shots.size
                    // Images are read and decoded on the IO dispatcher to keep the main thread
                    // free.
                    val loaded = withContext(Dispatchers.IO) {
                        uris.take(remaining).map { loadFeedbackImage(context, it) }
                    }
                    // The list is replaced only after every image in the batch has loaded, so one
                    // failure discards the whole batch and keeps the earlier images.
                    shots = shots + loaded
                    if (uris.size > remaining) error = getTr("最多可附 3 张图片")
                } catch (_: Exception) {
                    error = getTr("无法读取图片，请重新选择")
                } finally {
                    // Cleared in finally so the add, remove and send controls unlock even after a
                    // failure or cancellation.
                    loadingImages = false
                }
            }
        }
    }

    // 诊断报告：版本 / 设备 / 账号 / 数据概要 + 用户描述
    val diag = remember(note, store.state) {
        // Rebuilt when note or store.state changes. The same string is shown below, sent as
        // diagnostics, shared and copied, so the user sees exactly what leaves the device.
        buildString {
            append("省钱搭子 TelnoNor · 诊断报告\n")
            append("App: v5.9 (50900)\n")
            append("设备: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            // The account line is added only when store.user is non-null; a guest's report has no
            // account line.
            store.user?.let { append("账号: ${it.identifier} (id ${it.id})\n") }
            append("数据: 记账 ${store.state.transactions.size} 笔 · 故事完成 ${store.storiesCompleted} · 课程 ${store.lessonsCompleted} · 挑战 ${store.activeChallengeCount} 进行中\n")
            // The placeholder replaces an empty note only inside this report. The message passed
            // to sendFeedback is the raw note, which may be empty.
            append("\n用户描述:\n${note.ifEmpty { getTr("（未填写）") }}\n")
        }
    }

    BbDetailScaffold(title = getTr("问题反馈"), onBack = { nav.popBackStack() }) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 我的反馈列表（上方）
            FeedbackInboxCard(store, nav)

            Text(getTr("写下遇到的问题，可以附上截图，直接发送给开发者。"), color = bbInk2, fontSize = 14.sp)

            // 始终可见的支持邮箱
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .bbCard(radius = 12.dp)
                    .padding(12.dp)
                    .clickable {
                        // startActivity throws when no installed app handles the mailto intent;
                        // runCatching turns that into a tap that does nothing instead of a crash.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:support@help-desk.example"),
                                ),
                            )
                        }
                    },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.MailOutline, contentDescription = null, tint = bbGreen, modifier = Modifier.size(18.dp))
                Text(
                    getTr("有任何使用问题，也可邮件 support@help-desk.example"),
                    color = bbGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // 描述问题
            Text(getTr("描述一下问题（选填）"), color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The field stays locked while sending and after success, so the note and the
            // diagnostics built from it cannot change what was already sent.
            val reportDisabled = sending || sent
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .testTag("feedback.message"),
                enabled = !reportDisabled,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = bbGreen,
                    cursorColor = bbGreen,
                    unfocusedBorderColor = bbLine,
                ),
            )

            Text(getTr("附图（最多 3 张，每张不超过 3 MB）"), color = bbInk, fontSize = 14.sp)
            // Each row pairs a thumbnail with a remove button whose label uses the one-based
            // position.
            shots.forEachIndexed { index, shot ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(
                        bitmap = shot.bitmap.asImageBitmap(),
                        contentDescription = "${getTr("反馈附图")} ${index + 1}",
                        modifier = Modifier.size(88.dp),
                    )
                    // Removal filters by position, so it is blocked while sending or loading, when
                    // the list is being read for sending or replaced by a load.
                    TextButton(
                        enabled = !sending && !sent && !loadingImages,
                        onClick = { shots = shots.filterIndexed { position, _ -> position != index } },
                    ) { Text("${getTr("移除图片")} ${index + 1}") }
                }
            }
            // Disabled at three images, and while a send or load is running.
            TextButton(
                enabled = shots.size < 3 && !sending && !sent && !loadingImages,
                onClick = {
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) { Text(getTr(if (loadingImages) "正在读取图片…" else "添加图片")) }
            // One shared error line for both image loading and sending; each new attempt clears it
            // before starting.
            if (error.isNotEmpty()) Text(error, color = bbRed, fontSize = 13.sp)

            // The handler repeats the button's enabled condition, so a click that arrives before
            // recomposition disables the button starts no second send.
            DuoButton(
                onClick = {
                    if (sending || sent || loadingImages) return@DuoButton
                    sending = true
                    error = ""
                    coroutineScope.launch {
                        try {
                            // Images go out as the base64 strings held on each FeedbackImage, in
                            // the order they were attached.
                            store.sendFeedback(
                                message = note,
                                diagnostics = diag,
                                images = shots.map { it.base64 },
                            )
                            // Set only when sendFeedback returns without throwing. After that, the
                            // form stays locked for as long as this screen's state is kept. A
                            // failure leaves sent false, so the user can retry.
                            sent = true
                        } catch (e: Exception) {
                            // Falls back to the generic message, which suggests sharing or
                            // emailing, when bbApiMessage yields null.
                            error = bbApiMessage(e) ?: getTr("没发出去，试试下面的分享或邮件方式")
                        } finally {
                            sending = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && !sent && !loadingImages,
            ) {
                Text(
                    getTr(if (sent) "已发送，谢谢你的反馈" else if (sending) "正在发送…" else "发送反馈"),
                    color = Color.White,
                )
            }
            // The inbox hint is skipped when the inbox can't be reached, since the card would show
            // no replies then.
            if (sent && !unavailable) {
                Text(
                    getTr("我们回复后，会显示在这一页上方的「我的反馈」里。"),
                    color = bbInk2,
                    fontSize = 13.sp,
                )
            }

            Text(getTr("诊断信息（会一起发送）"), color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                diag,
                modifier = Modifier
                    .fillMaxWidth()
                    .bbCard(radius = 12.dp)
                    .padding(12.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                color = bbInk2,
            )

            // Shares the diagnostics as plain text through the system chooser. This works whether
            // or not the in-app send succeeded.
            DuoButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, diag) }
                    runCatching {
                        // runCatching keeps the screen alive if the chooser cannot be started.
                        context.startActivity(Intent.createChooser(send, getTr("发送诊断报告")))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Icon(Icons.Filled.Share, contentDescription = null); Text(getTr("发送诊断报告")) }

            // After the first copy, the label stays on the copied state for as long as this
            // screen's state is kept.
            Text(
                getTr(if (copied) "已复制 ✓" else "复制诊断信息"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp)
                    .clickable { clipboard.setText(AnnotatedString(diag)); copied = true },
                color = bbGreen,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 我的反馈：账号（访客按反馈 key）的会话列表，点一条进对话页。 */
@Composable
fun FeedbackInboxCard(store: AppStore, nav: NavController) {
    // Both flows come from store.feedback; FeedbackScreen forces a refresh of them on entry.
    val threads by store.feedback.threads.collectAsState()
    val unavailable by store.feedback.unavailable.collectAsState()
    // Nothing to list before the first feedback, unless the inbox itself can't be reached.
    if (threads.isEmpty() && !unavailable) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bbCard(radius = 12.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(getTr("我的反馈"), color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The count is hidden when unavailable, since the list may then be stale or empty.
            if (!unavailable) Text(String.format(getTr("全部 %d 条"), threads.size), color = bbInk2, fontSize = 12.sp)
        }
        // When unavailable, this notice is shown, and any threads still held in the flow are
        // listed below it.
        if (unavailable) Text(getTr("反馈记录暂时打不开，稍后再来看看"), color = bbInk2, fontSize = 13.sp)
        // Each thread opens its conversation through the feedback/thread route with the thread's
        // id.
        threads.forEach { t ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate("feedback/thread/${t.id}") }
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the status value "replied" gets the highlight colour; every other
                    // status uses the muted ink colour.
                    Text(t.statusLabel, color = if (t.status == "replied") bbGreen else bbInk2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(feedbackTime(t.updatedAt), color = bbInk2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The badge appears only when the thread's unread count is positive.
                    if (t.unread > 0) {
                        Text(
                            String.format(getTr("%d 条新回复"), t.unread),
                            color = Color.White,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .background(bbRed, RoundedCornerShape(8.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
                // The preview is the newest message, prefixed with who wrote it.
                Text(
                    getTr(if (t.messages.lastOrNull()?.isTeam == true) "省钱搭子：" else "我：") + t.preview,
                    color = bbInk,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Shown only to guests, and only when the inbox loaded.
        if (store.isGuest && !unavailable) Text(getTr("没登录时，回复只会显示在这台设备上。"), color = bbInk2, fontSize = 12.sp)
    }
}

/** 首页横幅：反馈有未读回复时显示，点开去反馈页。 */
@Composable
fun FeedbackBanner(store: AppStore, nav: NavController) {
    // Collected as state, so the banner appears or disappears as the unread count changes.
    val unread by store.feedback.unread.collectAsState()
    // Zero or negative counts render nothing, so the banner takes no space on the home screen.
    if (unread <= 0) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .bbCard(radius = 8.dp)
            .clickable { nav.navigate("feedback") }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.MailOutline, contentDescription = null, tint = bbRed, modifier = Modifier.size(18.dp))
        Text(getTr("你的反馈有新回复"), color = bbInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Uses the same translated count format as the per-thread badge in the inbox card.
        Text(String.format(getTr("%d 条新回复"), unread), color = bbRed, fontSize = 12.sp)
    }
}
