/*
 * Drives the profile screen of MainActivity under Robolectric against a MockWebServer, then checks
 * the store and reminder rules beneath it directly. In ProfileTest the server records each request
 * path with its body into bodies, which sent() polls. The server's initializer also marks the
 * guest onboarded and installs a fresh view-model factory, and it is declared before rule so this
 * setup happens first. Each UI test begins with start(), which waits for Phase.APP, can log in,
 * and opens the profile tab. ProfileRulesTest calls AppStore, DailyReminder, DailyReminderReceiver
 * and tr without any UI.
 */
package cn.telnonor.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.DailyReminder
import cn.telnonor.app.data.DailyReminderReceiver
import cn.telnonor.app.data.L10n
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.UpdatePrompt
import cn.telnonor.app.data.tr
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/**
 * Robolectric shadow of the alarm manager, so tests can read scheduledAlarms and fire an alarm by
 * hand.
 */
private fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
/**
 * Shadow of the notification manager; allNotifications lists what the app has posted.
 */
private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/** The profile jobs, through MainActivity, an onboarded guest (or a signed-in account) and a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    // Holds one "path body" string per request. The server thread appends while the test thread
    // reads in sent(), so both sides lock on the list.
    private val bodies = mutableListOf<String>()
    // Login reply; its nickname is what nicknameKeptForAccount expects to see before editing.
    private val user = """{"user":{"id":1,"identifier":"13800000000","nickname":"小林","ageGroup":"14+"}}"""
    private val server = appServer { request ->
        val path = request.path!!.substringAfter("r=")
        // The body is read once into a local, because reading the Okio buffer consumes it; the
        // /auth/delete branch checks this copy.
        val body = request.body.readUtf8().also { synchronized(bodies) { bodies += "$path $it" } }
        // /auth/me answers with no user, so the app starts as a guest; any unlisted path gets a
        // 404.
        when (path) {
            "/auth/me" -> MockResponse().setBody("""{"user":null}""")
            "/auth/login" -> MockResponse().setBody(user)
            "/state" -> MockResponse().setBody("""{"appState":{}}""")
            "/auth/logout" -> MockResponse().setBody("{}")
            "/auth/delete" -> if ("\"right\"" in body) MockResponse().setBody("{}")
            else MockResponse().setResponseCode(401).setBody("""{"error":{"code":"BAD_CREDENTIALS","message":"密码不对"}}""")
            else -> MockResponse().setResponseCode(404)
        }
    }.also { onboardedGuest(); freshViewModelFactory() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Lazy because rule.activity exists only after the rule has launched the activity; going
    // through the activity's ViewModelProvider yields the same AppStore the screens use.
    private val store by lazy { ViewModelProvider(rule.activity)[AppStore::class.java] }

    private fun start(signIn: Boolean = false) {
        // Waits, with a 20_000 timeout, until loading and onboarding are over.
        rule.until(20_000) { store.phase == Phase.APP }
        // /auth/login always returns the user above, so login must report success; runBlocking
        // makes the suspend call finish before the tab is opened.
        if (signIn) runBlocking { assertTrue(store.login("13800000000", "pw")) }
        tab("我的")
    }
    private fun tabNode(label: String) = rule.onNode(isTab(label))
    private fun tab(label: String) = tabNode(label).performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    // Polls until some recorded request contains part; since path and body share one string, part
    // can match either.
    private fun sent(part: String) = rule.until { synchronized(bodies) { bodies.any { part in it } } }
    // nextStartedActivity hands back the next intent the activity started and removes it, so each
    // call reads a new one.
    private fun started() = shadowOf(rule.activity).nextStartedActivity

    @Test fun profileRows() {
        start()
        // One spending record makes the profile count read "1 次"; resetting later brings it to "0
        // 次".
        runBlocking { store.addTransaction(12.0, "food", "午饭", "out") }
        rule.onNodeWithText("1 次").assertExists()
        click("导出数据")
        val export = started()
        assertEquals(Intent.ACTION_CHOOSER, export.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and the exported text must
        // contain the note 午饭 of the record added above.
        assertTrue(export.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("午饭"))
        click("去应用商店评分")
        assertEquals(Intent.ACTION_VIEW, started().action)
        click("推荐给朋友")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        click("云端同步")
        // The cloud-sync row only shows a notice, which is dismissed here.
        rule.onNodeWithText("知道了").performClick()
        click("恢复默认数据")
        // Confirms the reset dialog; the next checks show both the UI count and the store's
        // transactions are emptied.
        rule.onNodeWithText("重置").performClick()
        rule.onNodeWithText("0 次").assertExists()
        assertTrue(store.state.transactions.isEmpty())
        click("已解锁图鉴")
        rule.onNodeWithText("认知图鉴").assertExists()
        assertTrue(rule.onAllNodes(hasText("首页")).fetchSemanticsNodes().isEmpty())  // a sub-page: no tab bar
    }

    @Test fun nicknameKeptForAccount() {
        start(signIn = true)
        rule.onNodeWithText("小林").assertExists()
        click("编辑昵称")
        rule.onNode(hasSetTextAction()).performTextReplacement("阿林")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("阿林").assertExists()
        // The new nickname has to reach the server inside a request body, not only show on screen.
        sent("阿林")
    }

    @Test fun signOutLeavesGuestInApp() {
        start(signIn = true)
        click("退出登录")
        // Signing out turns the store into a guest.
        rule.until { store.isGuest }
        sent("/auth/logout")
        rule.onNodeWithText("未登录").assertExists()
        // Phase stays APP: the user drops to guest mode rather than going back to onboarding.
        assertEquals(Phase.APP, store.phase)
    }

    @Test fun deleteAccount() {
        start(signIn = true)
        click("删除账号")
        rule.onNode(hasSetTextAction()).performTextReplacement("wrong")
        rule.onNodeWithText("确认删除").performClick()
        // The wrong password is sent first; the server's 401 message must appear while the dialog
        // stays open for a retry.
        rule.until { rule.onAllNodes(hasText("密码不对")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement("right")
        rule.onNodeWithText("确认删除").performClick()
        rule.until { store.isGuest }
        // After the correct password the dialog title is gone.
        rule.onNodeWithText("永久删除账号").assertDoesNotExist()
    }

    @Test fun languageSwitchesEverywhereAndIsKept() {
        start()
        click("语言")
        rule.onNodeWithText("English").performClick()
        // Switching to English renames the tab bar as well as the profile rows.
        tabNode("Me").assertExists()
        rule.onNodeWithText("Export data").assertExists()
        BBLang.init(app)                                            // what the next start reads
        // The choice was saved, because a fresh init reads English back.
        assertTrue(BBLang.isEN)
        click("Language")
        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("导出数据").assertExists()
    }

    @Test fun reminderGrantDenyFireTapAndOff() {
        start()
        val switch = rule.onNodeWithContentDescription("每日故事提醒").performScrollTo()
        // denied: stays off with its toast
        switch.performClick()
        // The permission is answered as denied, so the switch stays off and a toast says why.
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertFalse(store.reminderEnabled)
        assertEquals("通知权限已关闭，请到系统设置里允许", ShadowToast.getTextOfLatestToast())
        // granted: a daily alarm at the next 20:00
        switch.performClick()
        // The shadow grant comes before the answer, so the app's own permission check sees it too.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertTrue(store.reminderEnabled)
        val alarm = alarms().scheduledAlarms.single()
        // The alarm fires first at the next 20:00 computed from now and then repeats daily.
        assertEquals(DailyReminder.nextAt(System.currentTimeMillis()), alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        alarms().fireAlarm(alarm)
        // Idling the main looper lets the broadcast from the fired alarm run and post its
        // notification.
        shadowOf(Looper.getMainLooper()).idle()
        val n = notifications().allNotifications.single()
        assertEquals("今天的故事等你来选", shadowOf(n).contentTitle)
        // tapping it shows the Stories tab
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, shadowOf(n.contentIntent).savedIntent)
        tabNode("故事").assertIsSelected()
        // off cancels the alarm
        tab("我的")
        rule.onNodeWithContentDescription("每日故事提醒").performScrollTo().performClick()
        assertFalse(store.reminderEnabled)
        // Switching off both clears the store flag and removes the scheduled alarm.
        assertTrue(alarms().scheduledAlarms.isEmpty())
    }

    /** Answers the system's permission dialog the way the framework does, through the activity result. */
    private fun answerPermission(result: Int) {
        // Lets the switch click issue its permission request before it is read back.
        rule.waitForIdle()
        val req = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions.single())
        // Builds the result intent with the names and results extras that a real permission answer
        // carries.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // The "@android:requestPermissions:" key sends the result down the permission callback
        // path instead of the ordinary activity-result path.
        shadowOf(rule.activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    @Test fun reminderOfferShowsOnce() {
        start()
        tab("故事")
        click("不用啦")
        rule.onNodeWithText("每天提醒我来玩一个故事").assertDoesNotExist()
        // Declining is stored, so the offer never comes back, even after leaving the tab and
        // returning.
        assertTrue(DailyReminder.offered(app))
        tab("我的"); tab("故事")
        rule.onNodeWithText("每天提醒我来玩一个故事").assertDoesNotExist()
    }

    @Test fun engagementAfterThreeMinutesOpensFeedback() {
        start()
        // 181 one-second idles push foreground time past 180 s; stepping a second at a time lets
        // each periodic tick run.
        repeat(181) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        rule.until { rule.onAllNodes(hasText("稍后再说")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("💬 打开问题反馈页").performClick()
        rule.onNodeWithText("稍后再说").assertDoesNotExist()
        rule.onNodeWithText("写下遇到的问题，可以附上截图，直接发送给开发者。").assertExists()
        // The prompt is stored as shown, so it is not offered again.
        assertTrue(prefs().getBoolean("bb.engage.prompted.v1", false))
    }

    @Test fun legalPages() {
        start()
        click("用户协议")
        rule.onNodeWithText("1. 服务说明").assertExists()
        // Goes back from the agreement page to the profile before the privacy page is opened.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("隐私政策")
        rule.onNodeWithText("1. 我们收集的信息").assertExists()
    }
}

/** The rules the profile jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    /**
     * Counts foreground time only in Phase.APP and only while no update prompt is up. The count is
     * capped at 180 s, which is also the point where engagementReady turns on.
     */
    @Test fun trackForeground() {
        val store = AppStore(app)
        store.trackForeground(200_000)                       // LOADING: nothing
        assertEquals(0L, prefs().getLong("bb.usage.seconds", 0))
        store.finishOnboarding()
        store.update = UpdatePrompt(note = "n", url = "u", force = false, build = 2)
        store.trackForeground(200_000)                       // under an update prompt: nothing
        assertEquals(0L, prefs().getLong("bb.usage.seconds", 0))
        store.update = null
        store.trackForeground(2_500); store.trackForeground(600)
        assertEquals(3L, prefs().getLong("bb.usage.seconds", 0))   // 2.5 s + 0.6 s: the half second carried
        store.trackForeground(500_000)
        // 3 s plus 500 s would be 503, but the stored value stops at 180.
        assertEquals(180L, prefs().getLong("bb.usage.seconds", 0))
        assertTrue(store.engagementReady)
        store.markEngagementPrompted()
        store.trackForeground(5_000)
        // Once marked as prompted, further time no longer makes it ready.
        assertFalse(store.engagementReady)
    }

    /**
     * 09:30 gives 20:00 the same day; exactly 20:00 and 22:15 both give 20:00 the next day, so a
     * time of 20:00 itself counts as already passed.
     */
    @Test fun nextEightPm() {
        val at = { h: Int, m: Int -> Calendar.getInstance().apply { set(2026, 5, 1, h, m, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis }
        assertEquals(at(20, 0), DailyReminder.nextAt(at(9, 30)))
        assertEquals(at(20, 0) + 86_400_000L, DailyReminder.nextAt(at(20, 0)))
        assertEquals(at(20, 0) + 86_400_000L, DailyReminder.nextAt(at(22, 15)))
    }

    @Test fun notificationOpensStories() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An empty intent is enough: the receiver posts the reminder whatever the intent holds.
        DailyReminderReceiver().onReceive(app, Intent())
        val n = notifications().allNotifications.single()
        assertEquals("三分钟，做一个不花真钱的选择。", shadowOf(n).contentText)
        assertEquals(R.drawable.ic_story_notification, n.smallIcon.resId)
        val open = shadowOf(n.contentIntent).savedIntent
        // The tap opens MainActivity with the OPEN_STORIES action that the activity turns into the
        // Stories tab.
        assertEquals("cn.telnonor.app.OPEN_STORIES", open.action)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test fun resyncMatchesTheSwitch() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(DailyReminder.setEnabled(app, true))
        // Emptying the shadow schedule forces resync to schedule the alarm again.
        alarms().scheduledAlarms.clear()
        DailyReminder.resync(app)                             // re-armed
        assertEquals(1, alarms().scheduledAlarms.size)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DailyReminder.resync(app)                             // grant withdrawn: off and cleared
        assertFalse(DailyReminder.enabled(app))
        assertTrue(alarms().scheduledAlarms.isEmpty())
        // Without the permission, turning the reminder on is refused and reports false.
        assertFalse(DailyReminder.setEnabled(app, true))
    }

    @Test fun trLookupOrder() {
        BBLang.init(app)
        assertEquals("我的", "我的".tr)                        // Chinese: as written
        // contentEN is swapped by reflection and put back in finally, so later tests see the real
        // map and Chinese again.
        val field = L10n::class.java.getDeclaredField("contentEN").apply { isAccessible = true }
        val saved = field.get(L10n)
        try {
            // The map also maps 我的 to "Mine", but the built-in English table comes first, so it
            // yields "Me".
            field.set(L10n, mapOf("我的" to "Mine", "只在内容里" to "Content only"))
            BBLang.set("en")
            assertEquals("Me", "我的".tr)                      // en first
            assertEquals("Content only", "只在内容里".tr)      // then content
            assertEquals("没有译文", "没有译文".tr)            // else the Chinese
        } finally {
            field.set(L10n, saved); BBLang.set("zh")
        }
    }
}
