/*
 * Runs MainActivity's AI buddy and feedback screens at a fixed phone-sized configuration. The
 * server routes on the r= parameter, records every request body under its route and serves a
 * mutable list of feedback threads. Volatile flags let a test break the AI call, fail a send or
 * remove the inbox while the app is running. The read and reply routes change the shared thread
 * list, so later fetches see those changes. Before launch, the guest is onboarded and a fixed
 * feedback key is stored, and that key is expected back in sent bodies.
 */
package cn.telnonor.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.FeedbackMessage
import cn.telnonor.app.data.FeedbackReplyResponse
import cn.telnonor.app.data.FeedbackThread
import cn.telnonor.app.data.FeedbackThreadsResponse
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.bbJson
import cn.telnonor.app.data.feedbackTime
import cn.telnonor.app.data.loadFeedbackImage
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.ZoneOffset
import java.util.Base64

/**
 * A fixed 64-character key, stored in preferences before launch and compared with the clientKey in
 * sent bodies.
 */
private val KEY = "ab".repeat(32)

/** AI buddy and feedback jobs: an onboarded guest with a feedback key, against a MockWebServer holding its threads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedbackTest {
    // Seconds since the epoch as a Double, the unit the thread timestamps use.
    private val now = System.currentTimeMillis() / 1000.0
    // Each entry is the route, a space, then the body. The list is guarded by its own lock because
    // the server thread appends to it while the test thread reads.
    private val bodies = mutableListOf<String>()
    // These flags are written on the test thread and read on the server's thread.
    @Volatile private var aiDown = false
    @Volatile private var failSend = false
    @Volatile private var inboxGone = false
    // Thread 1 has one unread team reply and two images; thread 2 has no message text and nothing
    // back yet.
    @Volatile private var threads = listOf(
        FeedbackThread(1, "记账页面闪退", 2, "replied", now - 5, now - 2, 1, listOf(FeedbackMessage(1, "team", "已经修好了，更新一下试试", now - 2))),
        FeedbackThread(2, "", 0, "open", now - 300, now - 300, 0, emptyList()),
    )
    // The route is whatever follows r= in the request path.
    private val server = appServer { request ->
        val path = request.path!!.substringAfter("r=")
        val body = request.body.readUtf8().also { synchronized(bodies) { bodies += "$path $it" } }
        // A body that isn't a JSON object gives null; only the routes that read fields use this.
        val json = runCatching { bbJson.parseToJsonElement(body).jsonObject }.getOrNull()
        fun ok(text: String) = MockResponse().setBody(text)
        // For the AI route, disconnecting right after the request makes the app's call fail as if
        // it were offline. Otherwise the reply echoes the sent message.
        when (path) {
            "/auth/me" -> ok("""{"user":null}""")
            "/ai/chat" -> if (aiDown) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            else ok("""{"reply":"搭子回：${json!!["message"]!!.jsonPrimitive.content}"}""")
            "/feedback" -> if (failSend) MockResponse().setResponseCode(500).setBody("""{"error":{"code":"INTERNAL_ERROR","message":"服务器开小差了"}}""")
            else ok("{}")
            "/feedback/threads" -> if (inboxGone) MockResponse().setResponseCode(404)
            else ok(bbJson.encodeToString(FeedbackThreadsResponse.serializer(), FeedbackThreadsResponse(threads, threads.sumOf { it.unread })))
            "/feedback/read" -> {
                val id = json!!["id"]!!.jsonPrimitive.int
                // The read route zeroes that thread's unread count, and the next fetch reports the
                // change.
                threads = threads.map { if (it.id == id) it.copy(unread = 0) else it }
                ok("{}")
            }
            "/feedback/reply" -> {
                val id = json!!["id"]!!.jsonPrimitive.int
                // The reply route appends the follow-up as a user message and returns the updated
                // thread.
                val t = threads.first { it.id == id }.let { it.copy(messages = it.messages + FeedbackMessage(9, "user", json["message"]!!.jsonPrimitive.content, now)) }
                threads = threads.map { if (it.id == id) t else it }
                ok(bbJson.encodeToString(FeedbackReplyResponse.serializer(), FeedbackReplyResponse(t)))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }.also {
        onboardedGuest()
        // commit writes synchronously, so the key is saved before the activity starts.
        app.getSharedPreferences("bb_feedback", Context.MODE_PRIVATE).edit().putString("feedbackKey", KEY).commit()
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Lazy because rule.activity exists only after the rule has launched it.
    private val store by lazy { ViewModelProvider(rule.activity)[AppStore::class.java] }

    private fun start() = rule.until(20_000) { store.phase == Phase.APP }
    private fun tab(label: String) = rule.onNode(isTab(label)).performClick()
    // Scrolls first because most targets sit in scrolling columns.
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performScrollTo().performClick()
    private fun shows(text: String, substring: Boolean = false) =
        rule.until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun sent(path: String) = rule.until { synchronized(bodies) { bodies.any { it.startsWith("$path ") } } }
    // Returns the newest body sent to the route, with the route and its space cut off.
    private fun lastBody(path: String) = synchronized(bodies) { bodies.last { it.startsWith("$path ") } }.substringAfter(' ')
    // Goes through the dispatcher on the UI thread so the screens' own back handlers run.
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    // Waits for the form field's hint, which shows the feedback page is open.
    private fun openFeedback() { start(); tab("我的"); click("问题反馈"); shows("描述一下问题（选填）") }

    @Test fun aiBuddyAnswersAndSaysWhenOffline() {
        start()
        tab("AI搭子")
        // The chat box is the only node on this tab that takes text.
        rule.onNode(hasSetTextAction()).performTextReplacement("这杯奶茶值吗")
        rule.onNodeWithContentDescription("发送").performClick()
        shows("搭子回：这杯奶茶值吗")
        aiDown = true
        rule.onNode(hasSetTextAction()).performTextReplacement("那这双鞋呢")
        rule.onNodeWithContentDescription("发送").performClick()
        // With the connection dropped, the failed call ends in the buddy's offline reply.
        shows("哎呀，我这会儿没连上网 😅 把刚才的问题再发一次试试？")
    }

    @Test fun sendFeedbackWithPickedImage() {
        openFeedback()
        rule.onNode(hasTestTag("feedback.message")).performTextReplacement("登录按钮没反应")
        // The photo picker's answer: one picked image.
        val file = File(app.cacheDir, "shot.png").apply {
            // Writes fixed bytes to the cache so the picker can hand back a file Uri.
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="))
        }
        val uri = Uri.fromFile(file)
        click("添加图片")
        // The picker launch is read from Robolectric's record of started activities, and
        // receiveResult answers it with the file's Uri.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The remove button's label numbers the attached image.
        shows("移除图片 1")
        // A failure shows its message and allows a retry; success locks the form.
        failSend = true
        click("发送反馈")
        shows("服务器开小差了")
        failSend = false
        click("发送反馈")
        shows("已发送，谢谢你的反馈")
        // After success, both the send button and the message field are disabled.
        rule.onNodeWithText("已发送，谢谢你的反馈").assertIsNotEnabled()
        rule.onNode(hasTestTag("feedback.message")).assertIsNotEnabled()
        val body = bbJson.parseToJsonElement(lastBody("/feedback")).jsonObject
        assertEquals("登录按钮没反应", body["message"]!!.jsonPrimitive.content)
        assertEquals(KEY, body["clientKey"]!!.jsonPrimitive.content)
        // The sent image is compared with loadFeedbackImage's own encoding of the same Uri.
        assertEquals(listOf(loadFeedbackImage(app, uri).base64), body["images"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The diagnostics embed the user's description after a label line.
        assertTrue(body["diagnostics"]!!.jsonPrimitive.content.contains("用户描述:\n登录按钮没反应"))
        // Copy and share the diagnostics; the mail link.
        click("复制诊断信息")
        shows("已复制 ✓")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("诊断报告"))
        // Empties the started-activity queue so the next read returns the share intent.
        while (shadowOf(rule.activity).nextStartedActivity != null) Unit
        click("发送诊断报告")
        val share = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps an intent whose text equals what was copied to the clipboard.
        assertEquals(clip.toString(), share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("也可邮件", substring = true)
        assertEquals("mailto", shadowOf(rule.activity).nextStartedActivity.data!!.scheme)
    }

    @Test fun myFeedbackListsThreads() {
        openFeedback()
        // Thread 1 was updated 2 s ago and shows as just now; thread 2 was updated 300 s ago and
        // shows 5 minutes. With no message text, thread 2 is shown as diagnostics only.
        listOf("我的反馈", "全部 2 条", "已回复", "等待回复", "1 条新回复", "刚刚", "5 分钟前", "省钱搭子：已经修好了，更新一下试试",
            "我：（只发送了诊断信息）", "没登录时，回复只会显示在这台设备上。").forEach { rule.onNodeWithText(it).assertExists() }
        click("我：（只发送了诊断信息）")
        shows("反馈对话")
        back()
        // An inbox the server doesn't offer says so.
        inboxGone = true
        // The first back closed the thread and this one closes the feedback page, so reopening it
        // fetches again, now from the missing inbox.
        back()
        click("问题反馈")
        shows("反馈记录暂时打不开，稍后再来看看")
        // When the list can't load, the count line is gone.
        rule.onNodeWithText("全部 2 条").assertDoesNotExist()
    }

    @Test fun threadShowsRepliesTakesFollowUpsAndNotes() {
        openFeedback()
        click("省钱搭子：已经修好了，更新一下试试")
        shows("反馈对话")
        listOf("记账页面闪退", "省钱搭子团队", "已经修好了，更新一下试试").forEach { rule.onNodeWithText(it).assertExists() }
        // The header line shows the thread's age of 5 s and its two images.
        rule.onNodeWithText("刚刚 · 附 2 张截图").assertExists()
        sent("/feedback/read")
        // Opening the thread marks it read on the server and in the store.
        assertEquals(0, store.feedback.unread.value)
        rule.onNode(hasSetTextAction()).performTextReplacement("好的，谢谢")
        rule.onNodeWithText("发送").performClick()
        sent("/feedback/reply")
        // Sent, and the box (disabled while sending) takes text again.
        rule.until {
            // Waits for the sent text to appear as a message rather than in the field, and for the
            // field to be back.
            rule.onAllNodes(hasText("好的，谢谢").and(!hasSetTextAction())).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // 1001 characters are more than a follow-up allows, and the screen then shows the
        // send-failed text.
        rule.onNode(hasSetTextAction()).performTextReplacement("长".repeat(1001))
        rule.onNodeWithText("发送").performClick()
        shows("没发出去，请检查网络后再试")
        // Resolved, then gone from the server.
        threads = threads.map { if (it.id == 1) it.copy(status = "closed") else it }
        // Forced, so the ten-minute refresh window cannot skip it.
        rule.runOnUiThread { store.feedback.refresh(force = true) }
        shows("这条反馈已处理完。还有问题可以直接接着说。")
        threads = threads.filter { it.id != 1 }
        rule.runOnUiThread { store.feedback.refresh(force = true) }
        // A thread missing from the latest fetch shows a not-found state where the thread was.
        shows("找不到这条反馈")
        back()
        click("我：（只发送了诊断信息）")
        // Thread 2, which has no replies, shows the waiting note.
        shows("已经收到了，我们看过后会在这里回复你。")
    }

    @Test fun newReplyBannerAndBadgeGoOnceRead() {
        start()
        // The Home banner comes from thread 1's one unread reply.
        shows("你的反馈有新回复")
        click("你的反馈有新回复")
        // The banner leads to the feedback page.
        shows("描述一下问题（选填）")
        back()
        // The Profile tab's badge is an icon without semantics; its row carries the same count.
        assertEquals(1, store.feedback.unread.value)
        tab("我的")
        rule.onNodeWithText("1 条新回复").assertExists()
        click("问题反馈")
        click("省钱搭子：已经修好了，更新一下试试")
        sent("/feedback/read")
        back()
        back()
        shows("问题反馈")
        // Reading the thread and coming back clears the Profile row's count.
        rule.onNodeWithText("1 条新回复").assertDoesNotExist()
        assertEquals(0, store.feedback.unread.value)
        tab("首页")
        // The Home banner goes away too.
        rule.onNodeWithText("你的反馈有新回复").assertDoesNotExist()
    }

    @Test fun feedbackTimeRanges() {
        val now = 1_750_000_000_000L  // 2025-06-15 15:06:40 UTC
        // secondsAgo is subtracted from now in seconds, so a negative value lies in the future.
        fun t(secondsAgo: Long, en: Boolean = false) = feedbackTime(now / 1000.0 - secondsAgo, now, en, ZoneOffset.UTC)
        // Anything under 60 s, and times in the future, read as just now.
        assertEquals("刚刚", t(59))
        assertEquals("Just now", t(-5, en = true))
        // 150 s is 2.5 minutes, shown as 2: minutes are cut down, not rounded.
        assertEquals("2 分钟前", t(150))
        assertEquals("59 min ago", t(3599, en = true))
        // Two hours back on the same UTC day shows as today with the clock time.
        assertEquals("今天 13:06", t(7200))
        assertEquals("Today 13:06", t(7200, en = true))
        // 26 hours back falls on the previous day, shown with month, day and time.
        assertEquals("6月14日 13:06", t(26 * 3600))
        assertEquals("Jun 14 13:06", t(26 * 3600, en = true))
        // A year back shows the full date with the year and no time.
        assertEquals("2024年6月15日", t(365L * 86400))
        assertEquals("Jun 15, 2024", t(365L * 86400, en = true))
    }
}
