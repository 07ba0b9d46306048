/*
 * Covers start-up, first run, sign-in, sign-up, password reset, update prompts, guest data and the
 * Home tab through MainActivity. The server's replies depend on the running test's name and on
 * flags the test flips. A RuleChain records the test name, then prepares preferences and server
 * state from that name, and only then launches the activity, so boot sees the prepared state.
 * restart builds a second AppStore on the same preferences to check what the next launch would
 * load. A second class checks the state merge and version-prompt rules without the UI.
 */
package cn.telnonor.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppState
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.AppVersionInfo
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.adoptGuestState
import cn.telnonor.app.data.mergeStateBeforeSave
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Fixed transactions that differ only in id and note, used by the merge rules below.
 */
private fun tx(id: String, note: String) = Transaction(id = id, kind = "out", cat = "food", note = note, amount = 9.0, ts = "2026-01-05T12:00:00+08:00")

/**
 * Start, first run, sign-in, update prompt and the Home tab, through MainActivity against a small stand-in
 * on MockWebServer: one account (password Right1234, send-code answers devCode 123456), one stored state.
 * The test's name sets what the app finds at start: firstRun… a new install, keptSession… a signed-in
 * session, any other an onboarded guest; forced…/optional… the version manifest.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAuthTest {
    private val bodies = mutableListOf<String>()
    // A successful sign-in sets this and /auth/me reads it; a test clears it to sign out.
    @Volatile private var signedIn = false
    // Holds the last body a PUT /state accepted, which GET /state returns.
    @Volatile private var saved = "{}"
    @Volatile private var putFailures = 0  // how many of the next saves the server refuses
    private val user = """{"user":{"id":7,"identifier":"13800000000","nickname":"小林","ageGroup":"14+"}}"""
    private val name = TestName()
    // Routes on what follows r= and records each body under its route.
    private val server = appServer { request ->
        val path = request.path!!.substringAfter("r=")
        val body = request.body.readUtf8().also { synchronized(bodies) { bodies += "$path $it" } }
        fun ok(json: String) = MockResponse().setBody(json)
        fun err(status: Int, code: String, msg: String) =
            MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code","message":"$msg"}}""")
        fun signIn() = ok(user).also { signedIn = true }
        // The manifest reply depends on the running test's name; orEmpty covers a null name.
        val method = name.methodName.orEmpty()
        when {
            path == "/version-android.json" -> when {
                // minBuild equal to latestBuild makes the prompt forced; the optional manifest has
                // no minBuild.
                method.startsWith("forced") -> ok("""{"latestBuild":60000,"minBuild":60000,"url":"https://example.org/app.apk","note":"旧版本已停用"}""")
                method.startsWith("optional") -> ok("""{"latestBuild":60000,"url":"https://example.org/app.apk","note":"新增快答挑战"}""")
                else -> MockResponse().setResponseCode(404)
            }
            path == "/auth/me" -> ok(if (signedIn) user else """{"user":null}""")
            // Only a body that contains the right password signs in.
            path == "/auth/login" -> if ("Right1234" in body) signIn() else err(401, "BAD_CREDENTIALS", "账号或密码错误")
            path == "/auth/send-code" -> ok("""{"ok":true,"channel":"phone","devCode":"123456"}""")
            // Register and reset both require the dev code in the body, then sign the user in.
            path == "/auth/register" || path == "/auth/reset-password" ->
                if ("123456" in body) signIn() else err(400, "VALIDATION_ERROR", "验证码错误")
            // putFailures-- > 0 compares before it decrements, so a value of 2 refuses the next
            // two saves. Only an accepted save updates saved.
            path == "/state" && request.method == "PUT" ->
                if (putFailures-- > 0) MockResponse().setResponseCode(500) else ok("{}").also { saved = body }
            path == "/state" -> ok(saved)
            // The threads route always reports one thread with two unread replies.
            path == "/feedback/threads" -> ok("""{"threads":[{"id":1,"message":"卡住了","imageCount":0,"status":"replied","createdAt":1,"updatedAt":2,"unread":2,"messages":[]}],"unread":2}""")
            else -> MockResponse().setResponseCode(404)
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    private val setup = object : ExternalResource() {
        override fun before() {
            freshViewModelFactory()
            val method = name.methodName
            // Every test whose name doesn't start with firstRun begins as an onboarded guest.
            if (!method.startsWith("firstRun")) onboardedGuest()
            // keptSession tests begin signed in, with one transaction in the server's state.
            if (method.startsWith("keptSession")) {
                signedIn = true
                saved = """{"appState":{"transactions":[{"id":"t1","kind":"out","cat":"food","note":"早饭","amount":6,"ts":"2026-01-05T08:00:00+08:00"}]}}"""
            }
        }
    }
    // The name and the setup come before the activity starts, and with it boot.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(name).around(setup).around(rule)
    // Lazy because the activity exists only once the chain has launched it.
    private val store by lazy { ViewModelProvider(rule.activity)[AppStore::class.java] }

    private fun booted(phase: Phase) = rule.until(20_000) { store.phase == phase }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun logIn(label: String) = rule.onAllNodesWithText(label).onLast().performScrollTo().performClick()  // the button, not the segment
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()  // where nothing scrolls (slides, dialogs)
    private fun type(placeholder: String, text: String) =
        rule.onNode(hasSetTextAction().and(hasText(placeholder))).performTextReplacement(text)
    private fun shows(text: String) = rule.until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // Waits for any recorded request, route included, that contains the given text.
    private fun sent(part: String) = rule.until { synchronized(bodies) { bodies.any { part in it } } }
    private fun tab(label: String) = rule.onNode(isTab(label))
    /** A new store on the same preferences and server: what the next start of the app sees. */
    private fun restart(): AppStore = AppStore(app).also { s -> s.boot(); rule.until(20_000) { s.phase != Phase.LOADING } }

    @Test fun firstRunSlidesThenBrowseAsGuest() {
        booted(Phase.AUTH)
        rule.onNodeWithText("互动故事").assertExists()
        // Three next taps pass the slides, and the last slide's start button leads on to sign-in.
        repeat(3) { tap("下一步") }
        tap("开始体验")
        click("暂不登录，先逛逛")
        booted(Phase.APP)
        tab("首页").assertIsSelected()
        assertTrue(store.isGuest && store.onboarded)
        // The next launch also skips the first run, which shows onboarding was stored.
        assertEquals(Phase.APP, restart().phase)
    }

    @Test fun keptSessionComesBackWithServerStateAndSaves() {
        booted(Phase.APP)
        // This transaction came from the server's state, not from the device.
        assertEquals("早饭", store.state.transactions.single().note)
        putFailures = 1  // a save the server refuses once is sent again
        rule.runOnUiThread { store.markGameComplete("month-life") }
        // The store's own scope waits on the main looper's clock, which moves only when told.
        rule.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); "month-life" in saved }
        val again = restart()
        assertFalse(again.isGuest)
        // On the next launch, both the new game progress and the server's transaction come back.
        assertEquals(listOf("month-life"), again.state.gameProgress)
        assertEquals("早饭", again.state.transactions.single().note)
    }

    @Test fun firstRunLogInWrongPasswordThenRight() {
        booted(Phase.AUTH)
        tap("跳过")
        type("手机号或邮箱", "13800000000")
        type("密码", "wrong")
        logIn("登录")
        shows("账号或密码错误")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Right1234")  // the password field
        logIn("登录")
        booted(Phase.APP)
        assertEquals("小林", store.user?.nickname)
        // Signing in from the first run counts as the first run done: signed out, the app stays open as a guest.
        signedIn = false
        // logout suspends, so it runs blocking here; the server was switched to no user first.
        runBlocking { store.logout() }
        rule.waitForIdle()
        assertEquals(Phase.APP, store.phase)
        assertEquals(Phase.APP, restart().phase)
    }

    @Test fun wrongPasswordInEnglishShowsTheKnownText() {
        booted(Phase.APP)
        // Switches the UI language mid-run, and the entry button's text follows.
        rule.runOnUiThread { BBLang.set("en") }
        click("Log a choice")
        type("Phone or email", "13800000000")
        type("Password", "nope")
        logIn("Log in")
        // The server's error message is in Chinese, so the English text shown here does not come
        // from the response's message field.
        shows("Wrong account or password")
        // A failed sign-in keeps the guest session.
        assertTrue(store.isGuest)
    }

    @Test fun firstRunSignUpWithSentCode() {
        booted(Phase.AUTH)
        tap("跳过")
        click("注册")
        type("手机号或邮箱", "13900000000")
        type("密码（≥8位，含大小写字母）", "Right1234")
        type("昵称", "小周")
        click("未满 14 岁")
        click("发送验证码")
        // Under 14, sending a code is blocked until guardian consent is given.
        shows("请先获得监护人同意")
        click("监护人已同意")
        click("发送验证码")
        // The devCode in the response fills the code field, and a 60 s countdown starts.
        shows("测试模式：验证码已自动填入（123456）")
        rule.onNodeWithText("60s").assertExists()
        rule.onNode(hasSetTextAction().and(hasText("123456"))).assertExists()
        click("注册并登录")
        booted(Phase.APP)
        // The register body carries the age group chosen together with guardian consent.
        sent("\"ageGroup\":\"u14-guardian\"")
        assertFalse(store.isGuest)
    }

    @Test fun firstRunForgotPasswordResetsAndSignsIn() {
        booted(Phase.AUTH)
        tap("跳过")
        click("忘记密码？")
        type("手机号或邮箱", "13800000000")
        type("新密码（≥8位，含大小写字母）", "Newpass123")
        click("发送验证码")
        shows("测试模式：验证码已自动填入（123456）")
        click("重置密码并登录")
        booted(Phase.APP)
        // The reset body begins with the identifier and the filled-in code.
        sent("/auth/reset-password {\"identifier\":\"13800000000\",\"code\":\"123456\"")
        assertFalse(store.isGuest)
    }

    @Test fun guestSignsInFromHomeAndKeepsItsData() {
        booted(Phase.APP)
        runBlocking { store.addTransaction(12.0, "food", "奶茶", "out") }
        putFailures = 2  // the sign-in's save fails twice: the guest's data stays on this device
        click("记录一次选择")
        type("手机号或邮箱", "13800000000")
        type("密码", "Right1234")
        logIn("登录")
        shows("今 日 故 事")  // the sign-in page closed on success
        // The guest's transaction is still in the store after sign-in.
        assertEquals("奶茶", store.state.transactions.single().note)
        // A save carrying the transactions was attempted, and the server refused it.
        sent("/state {\"appState\":{\"transactions\":[{")
        // The data is still in the guest's slot in preferences.
        assertTrue("奶茶" in prefs().getString("guest.state.v1", null).orEmpty())
        rule.runOnUiThread { store.setLessonDone("l1", true) }  // the next save carries it to the server
        // The third save succeeds and carries the guest's data to the server.
        rule.until { "奶茶" in saved }
    }

    @Test fun optionalUpdateOffersLaterAndSkip() {
        booted(Phase.APP)
        shows("有新版本")
        rule.onNodeWithText("新增快答挑战").assertExists()
        rule.onNodeWithText("稍后再说").assertExists()
        tap("去更新")
        // The update button opens the manifest's URL.
        assertEquals("https://example.org/app.apk", shadowOf(rule.activity).nextStartedActivity.dataString)
        // Puts the 60000 prompt up again before the skip.
        rule.runOnUiThread { store.applyVersionInfo(AppVersionInfo(latestBuild = 60000)) }
        tap("这个版本不再提醒")
        rule.until { rule.onAllNodesWithText("有新版本").fetchSemanticsNodes().isEmpty() }
        // Skipping stores the build number in preferences.
        assertEquals(60000, prefs().getInt("bb.update.skippedBuild", -1))
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        booted(Phase.APP)
        shows("需要更新")
        rule.onNodeWithText("旧版本已停用").assertExists()
        // A forced prompt has no later button.
        assertTrue(rule.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isEmpty())
        tap("去更新")
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        // The prompt stays even after the update link is opened.
        rule.onNodeWithText("需要更新").assertExists()
    }

    @Test fun guestStateSurvivesRestart() {
        booted(Phase.APP)
        runBlocking { store.addTransaction(5.0, "food", "包子", "out") }
        rule.runOnUiThread { store.setLessonDone("l1", true) }
        val next = restart()
        assertTrue(next.isGuest)
        assertEquals(Phase.APP, next.phase)
        // Both the transaction and the lesson progress are reloaded from the device.
        assertEquals("包子", next.state.transactions.single().note)
        assertEquals(listOf("l1"), next.state.lessonProgress)
    }

    @Test fun homeTabLinksAndCounts() {
        booted(Phase.APP)
        rule.onNodeWithText("今日快答").assertExists()
        click("全部故事")
        tab("故事").assertIsSelected()
        tab("首页").performClick()
        click("找搭子复盘一下")
        tab("AI搭子").assertIsSelected()
        tab("首页").performClick()
        // Counts the nodes that read exactly 1, so the lesson counter's change can be seen.
        val ones = { rule.onAllNodesWithText("1").fetchSemanticsNodes().size }
        val before = ones()
        rule.runOnUiThread { store.setLessonDone("l1", true) }
        rule.onNodeWithText("学完课程").assertExists()
        // Finishing a lesson adds one more 1 on Home.
        assertEquals(before + 1, ones())
        // Signed in, the step card opens the add sheet, and the team's replies count as unread.
        runBlocking { assertTrue(store.login("13800000000", "Right1234")) }
        click("记录一次选择")
        shows("记一笔")
        // Once signed in, the store picks up the two unread replies the threads route reports.
        rule.until { store.feedback.unread.value == 2 }
    }
}

/** The rules the start and sign-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeAuthRulesTest {
    @Test fun adoptGuestStateKeepsGuestOnlyOverBlankServer() {
        val guest = AppState(transactions = listOf(tx("g", "奶茶")))
        val server = AppState(gameProgress = listOf("s1"))
        // A blank server state takes the guest's data.
        assertEquals(guest, adoptGuestState(AppState(), guest))
        // Any server content wins, even when the guest has data.
        assertEquals(server, adoptGuestState(server, guest))
        // An empty guest state changes nothing.
        assertEquals(server, adoptGuestState(server, AppState()))
    }

    @Test fun mergeStateBeforeSaveUnitesBothSides() {
        val local = AppState(transactions = listOf(tx("a", "午饭"), tx("b", "车票")), gameProgress = listOf("s1"))
        val server = AppState(transactions = listOf(tx("b", "车票"), tx("c", "书")), gameProgress = listOf("s1", "s2"))
        val merged = mergeStateBeforeSave(local, server)
        // Transactions are joined by id: local ones first, then the server-only ones, with b
        // appearing once.
        assertEquals(listOf("a", "b", "c"), merged.transactions.map { it.id })
        // Game progress is the ordered union of both sides.
        assertEquals(listOf("s1", "s2"), merged.gameProgress)
    }

    @Test fun applyVersionInfoForcedOptionalSkippedAndNewer() {
        // Built directly on the app context, with no boot and no activity.
        val store = AppStore(app)
        store.applyVersionInfo(AppVersionInfo(latestBuild = 50900))
        // A latest build of 50900 gives no prompt.
        assertNull(store.update)
        store.applyVersionInfo(AppVersionInfo(latestBuild = 60000, minBuild = 60000))
        // minBuild 60000 makes the prompt forced.
        assertTrue(store.update!!.force)
        store.skipUpdate()
        assertNotNull(store.update)  // a forced prompt stays
        // Cleared by hand so the optional case starts with no prompt showing.
        store.update = null
        store.applyVersionInfo(AppVersionInfo(latestBuild = 60000, note = "n"))
        assertEquals("n", store.update!!.note)
        assertFalse(store.update!!.force)
        store.skipUpdate()
        store.applyVersionInfo(AppVersionInfo(latestBuild = 60000))
        assertNull(store.update)  // the skipped build stays quiet
        store.applyVersionInfo(AppVersionInfo(latestBuild = 60100))
        assertEquals(60100, store.update!!.build)  // a newer one prompts again
    }

}
