/*
 * Robolectric tests that drive MainActivity's tracker tab through Compose against a MockWebServer,
 * plus direct tests of the category, codec and store rules beneath it. FakeServer routes each
 * request by the text after "r=" in its path. It answers sign-in, serves and records the state
 * JSON, and records AI chat requests. TrackerTest picks the sign-in answer and the initial state
 * from the running test's name, so TestName must start before the activity rule. Each UI test
 * waits for the store to reach Phase.APP, then opens the tab. Every wait idles Robolectric's
 * paused main looper so that posted work runs.
 */
package cn.telnonor.app

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppState
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.CustomCategories
import cn.telnonor.app.data.CustomCategories.NameError
import cn.telnonor.app.data.CustomCategory
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.Reflect
import cn.telnonor.app.data.StateCodec
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.isSameMonth
import cn.telnonor.app.data.isThisWeek
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Builds an ISO-8601 instant, truncated to whole seconds, that lies daysAgo days and minutesAgo
 * minutes before now; for example, ts(0, 1) is one minute ago.
 */
private fun ts(daysAgo: Long, minutesAgo: Long = 0) =
    Instant.now().minus(daysAgo, ChronoUnit.DAYS).minus(minutesAgo, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString()
/**
 * Builds one transaction object by plain interpolation, so its text fields must not contain
 * quotes; an amount of 20.0 is written as 20.0.
 */
private fun tx(id: String, kind: String, cat: String, note: String, amount: Double, ts: String) =
    """{"id":"$id","kind":"$kind","cat":"$cat","note":"$note","amount":$amount,"ts":"$ts"}"""

/** A stand-in server: /state serves [initial] until something is PUT; /ai/chat answers unless [aiDown]. */
private class FakeServer(signedIn: () -> Boolean, initial: () -> String) {
    /**
     * Holds the last PUT body once there is one, so later GETs see what the app saved rather than
     * initial(). It is written and read on server threads.
     */
    @Volatile var state: String? = null
    /**
     * Holds every PUT body in arrival order. Writers and readers lock on the list itself, both
     * here and in putHas.
     */
    val puts = mutableListOf<String>()
    /**
     * Holds every /ai/chat request body, under the same lock discipline as puts; the summary test
     * reads the last one.
     */
    val asked = mutableListOf<String>()
    @Volatile var aiDown = false
    private val user = """{"user":{"id":7,"identifier":"13800000000","nickname":"小林","ageGroup":"14+"}}"""
    /**
     * Reads the body first for every request, so PUT and chat handlers can use it.
     */
    val server = appServer { request ->
        val body = request.body.readUtf8()
        // Kotlin's substringAfter returns the whole path when "r=" is missing, so a bare "/state"
        // path would also match.
        when (request.path!!.substringAfter("r=")) {
            "/auth/me" -> MockResponse().setBody(if (signedIn()) user else """{"user":null}""")
            "/auth/login" -> MockResponse().setBody(user)
            "/state" -> if (request.method == "PUT") {
                // Records the PUT, then replaces the served state; the app gets an empty JSON
                // object back.
                synchronized(puts) { puts += body }; state = body; MockResponse().setBody("{}")
            } else MockResponse().setBody(state ?: initial())
            "/ai/chat" -> {
                synchronized(asked) { asked += body }
                // A 400 lets the summary test reach the app's failure message and its retry
                // button.
                if (aiDown) MockResponse().setResponseCode(400)
                else MockResponse().setBody("""{"reply":"少点外卖，多带饭。"}""")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }.also { onboardedGuest(); freshViewModelFactory() }
}

/** The tracker jobs, each through MainActivity against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    /**
     * t1 is a 20 expense now, t2 a 50 income one minute earlier, and t3 a 7 expense in 2020. So
     * this month shows 20 out, 50 in and 2 entries with a balance of 30, while the all-time
     * balance is 50 − 20 − 7 = 23.
     */
    private val month = """{"appState":{"transactions":[
        ${tx("t1", "out", "food", "午饭", 20.0, ts(0))},
        ${tx("t2", "in", "income", "奖学金", 50.0, ts(0, 1))},
        ${tx("t3", "out", "transit", "交通", 7.0, "2020-01-15T08:00:00Z")}]}}"""
    // The server reads the test's name when asked, after the rules have started.
    @get:Rule(order = 0) val name = TestName()
    /**
     * Both lambdas run per request, after the rules have started. Only guestIsAskedToSignIn gets
     * no user from /auth/me. Tests named empty…, add… or custom… start from an empty appState.
     */
    private val fake = FakeServer({ name.methodName != "guestIsAskedToSignIn" }) {
        if (listOf("empty", "add", "custom").any { name.methodName.startsWith(it) }) """{"appState":{}}""" else month
    }
    /**
     * Order 1 makes the activity launch only after TestName has recorded the method name, and
     * after the FakeServer field has set the onboarding flag and reset the factory.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, so it is read only after the rule has launched the activity. It returns the activity's
     * own AppStore instance from the same ViewModelStore.
     */
    private val store by lazy { ViewModelProvider(rule.activity)[AppStore::class.java] }

    /**
     * Waits up to 20 s for startup to reach Phase.APP, then taps the bottom tab labelled 记账.
     */
    private fun openTracker() {
        rule.until(20_000) { store.phase == Phase.APP }
        rule.onNode(isTab("记账")).performClick()
    }
    /**
     * Scrolls first, so rows below the fold can still be tapped.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Taps keypad keys by their "keypad.<key>" tags; for example, keys("1", ".") taps keypad.1,
     * then keypad..
     */
    private fun keys(vararg k: String) = k.forEach { rule.onNodeWithTag("keypad.$it").performScrollTo().performClick() }
    /**
     * Waits for a substring match; fetchSemanticsNodes returns an empty list rather than failing
     * while the text has not yet appeared.
     */
    private fun shown(text: String) = rule.until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Gives the node's top edge in root coordinates, where smaller means higher. Fails unless
     * exactly one node matches.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Waits until some PUT body contains part, which shows that the change reached the server.
     */
    private fun putHas(part: String) = rule.until { synchronized(fake.puts) { fake.puts.any { part in it } } }

    @Test fun guestIsAskedToSignIn() {
        openTracker()
        rule.onNodeWithText("登录后开始记账").assertExists()
        rule.onNodeWithText("你的每一笔记账都会安全同步到自己的账号，换设备登录也不会丢。").assertExists()
        rule.onNodeWithText("登录 / 注册").performClick()
        rule.onNodeWithText("欢迎回来").assertExists()
    }

    @Config(qualifiers = "w360dp-h1200dp") // tall enough for every row to be composed
    @Test fun trackerListsEntriesByDayNewestFirst() {
        openTracker()
        // This row appearing means the month state has loaded from the server.
        shown("午饭 · ")
        rule.onNodeWithText("¥30").assertExists()
        // Only t1 counts: t2 is income and t3 is in 2020.
        rule.onNodeWithText("本月支出 ¥20 · 1 笔").assertExists()
        rule.onNodeWithText("支出 ¥20").assertExists()
        rule.onNodeWithText("支出 ¥7").assertExists()
        // Today's day group must sit above the 2020-01-15 group, that is, newest first.
        assertTrue(top("今天") < top("2020年1月15日"))
        rule.onNodeWithText("−¥20").assertExists()
        rule.onNodeWithText("+¥50").assertExists()
        // Tapping the month balance opens the summary screen.
        click("本月结余")
        rule.onNodeWithText("记账总结").assertExists()
    }

    @Test fun emptyTrackerOffersFirstEntry() {
        openTracker()
        rule.onNodeWithText("从今天开始，记录一次真实的消费选择。").assertExists()
        click("记录第一次选择")
        // The form opens with no amount entered, so the expense button is disabled.
        rule.onNodeWithText("记一笔支出").assertIsNotEnabled()
    }

    @Test fun addExpenseWithReflectionThenIncomeAndSkip() {
        openTracker()
        click("+ 记一笔")
        // The sixth key is not added: typing 12.345 shows ¥12.34, so the amount stops at two
        // decimals.
        keys("1", "2", ".", "3", "4", "5")
        rule.onNodeWithText("¥12.34").assertExists()
        keys("del")
        rule.onNodeWithText("¥12.3").assertExists()
        rule.onNodeWithTag("category.fun").performScrollTo().performClick().assertIsSelected()
        // The note field is the only node with a set-text action on this form.
        rule.onNode(hasSetTextAction()).performTextInput("电影")
        click("记一笔支出")
        shown("花完之后，停三秒回顾一下——想记就记，跳过也没关系。")
        // The chips are tapped in the same order as Reflect's constructor arguments, which the
        // assertion below checks.
        listOf("想要", "计划外", "同学", "后悔").forEach { click(it) }
        rule.onNode(hasSetTextAction()).performTextInput("朋友约的")
        click("记录这次选择")
        // Saving is asynchronous. The newest transaction is first, so this waits for its
        // reflection to arrive.
        rule.until { store.state.transactions.firstOrNull()?.reflect != null }
        val t = store.state.transactions.first()
        assertEquals(listOf("out", "fun", "电影"), listOf(t.kind, t.cat, t.note))
        // 12.3, not 12.34, confirms that del removed the last digit.
        assertEquals(12.3, t.amount, 0.001)
        assertEquals(Reflect("想要", "计划外", "同学", "后悔", "朋友约的"), t.reflect)
        putHas("朋友约的")
        // After saving, the chosen reflection appears on the entry in the list.
        rule.onNodeWithText("后悔").assertExists()

        click("+ 记一笔")
        click("收入")
        keys("5", "0")
        // A quick second tap while the first save runs records nothing more.
        val onClick = rule.onNodeWithText("记一笔收入").performScrollTo().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { onClick(); onClick() }
        rule.waitForIdle()
        // One expense plus one income gives 2, so the second tap added nothing.
        assertEquals(2, store.state.transactions.size)
        // An income entry skips the reflection prompt.
        rule.onNodeWithText("记录这次选择").assertDoesNotExist()
        assertEquals("income", store.state.transactions.first().cat)

        click("+ 记一笔")
        keys("3")
        click("记一笔支出")
        shown("记录这次选择")
        click("跳过")
        rule.onNodeWithText("记录这次选择").assertDoesNotExist()
        // Skipping stores the newest entry with a null reflection.
        assertNull(store.state.transactions.first().reflect)
    }

    @Test fun customCategoryAddRenameDelete() {
        openTracker()
        click("+ 记一笔")
        rule.onNodeWithTag("category.custom").performClick()
        rule.onNodeWithTag("category.editor.name").performTextInput("餐饮")
        rule.onNodeWithTag("category.editor.save").performClick()
        // 餐饮 clashes with a built-in category's label, so the editor shows its error.
        rule.onNodeWithTag("category.editor.error").assertExists()
        rule.onNodeWithText("这个名字和系统分类重复了").assertExists()
        rule.onNodeWithTag("category.editor.name").performTextReplacement("运动")
        // The counter reads two characters of an eight-character limit.
        rule.onNodeWithText("2/8").assertExists()
        rule.onNodeWithTag("category.editor.save").performClick()
        // A newly saved category is selected right away.
        rule.onNodeWithTag("category.运动").assertIsSelected()
        keys("9")
        click("记一笔支出")
        click("跳过")
        // The transaction stores the custom name itself as its category.
        assertEquals("运动", store.state.transactions.first().cat)

        click("+ 记一笔")
        // A long press on a custom category opens its rename and delete menu.
        rule.onNodeWithTag("category.运动").performScrollTo().performTouchInput { longClick() }
        click("改名")
        rule.onNodeWithTag("category.editor.name").performTextReplacement("健身")
        rule.onNodeWithTag("category.editor.save").performClick()
        // Renaming also rewrites the category on existing entries.
        rule.until(5_000) { store.state.transactions.first().cat == "健身" }
        rule.onNodeWithTag("category.健身").performScrollTo().performTouchInput { longClick() }
        click("删除")
        rule.onNodeWithText("删除「健身」").assertExists()
        // An exact text match, so this taps the dialog's confirm button rather than the 删除「健身」
        // title.
        rule.onNodeWithText("删除").performClick()
        assertTrue(store.state.customCats.isEmpty())
        // Deleting a category leaves past entries' category text untouched.
        assertEquals("健身", store.state.transactions.first().cat)
        click("取消")
        rule.onNodeWithText("健身").assertExists()
        // Waits for a PUT that carries the emptied list.
        putHas("\"customCats\":[]")
    }

    @Test fun deleteAnEntry() {
        openTracker()
        shown("+¥50")
        // Delete buttons are found by content description. The first belongs to t1, the newest
        // entry.
        rule.onAllNodesWithContentDescription("删除")[0].performScrollTo().performClick()
        // Three entries become two.
        rule.until(5_000) { store.state.transactions.size == 2 }
        assertFalse(store.state.transactions.any { it.id == "t1" })
        rule.onNodeWithText("−¥20").assertDoesNotExist()
        // Waits for a PUT that still carries the remaining t3.
        putHas("\"t3\"")
    }

    @Test fun summaryShowsFiguresAndAsksTheBuddy() {
        openTracker()
        click("本月结余")
        shown("少点外卖，多带饭。")
        // The chat request carries the month figures: 20 out, 50 in, 2 entries.
        assertTrue(synchronized(fake.asked) { fake.asked.last() }.contains("支出 ¥20，收入 ¥50，共 2 笔"))
        rule.onNodeWithText("本月笔数").assertExists()
        rule.onNodeWithText("累计结余").performScrollTo()
        // The cumulative balance includes the 2020 entry: 50 − 20 − 7 = 23.
        rule.onNodeWithText("¥23").assertExists()
        rule.onNodeWithText("钱花在哪儿").assertExists()
        rule.onNodeWithText("餐饮").assertExists()

        // With AI down, switching to the week view fails, shows the apology and the retry button,
        // and the retry succeeds once the flag is cleared.
        fake.aiDown = true
        click("本周")
        rule.onNodeWithText("本周结余").assertExists()
        shown("再分析一次")
        rule.onNodeWithText("哎呀，刚才没连上 AI 😅 点下方「再分析一次」我再帮你看看。").assertExists()
        fake.aiDown = false
        click("再分析一次")
        shown("少点外卖，多带饭。")
    }
}

/** The rules the tracker rests on. */
@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {
    /**
     * Returns the NameError carried by the thrown InvalidName, or null when validate returns
     * normally. Any other exception fails the cast.
     */
    private fun error(raw: String, existing: List<CustomCategory> = emptyList(), renaming: String? = null) =
        runCatching { CustomCategories.validate(raw, existing, renaming) }.exceptionOrNull()
            ?.let { (it as CustomCategories.InvalidName).reason }
    /**
     * Twenty entries, c1 to c20, which fill the limit.
     */
    private val twenty = (1..20).map { CustomCategory("c$it") }

    @Test fun customCategoryErrorsInOrder() {
        assertEquals(NameError.EMPTY, error("  \u3000 "))
        // Nine characters exceed the limit of 8.
        assertEquals(NameError.TOO_LONG, error("一二三四五六七八九"))
        // Built-in names match ignoring case.
        assertEquals(NameError.BUILTIN, error("FOOD"))
        // BUILTIN is reported before DUPLICATE even when the list already holds the name.
        assertEquals(NameError.BUILTIN, error("餐饮", listOf(CustomCategory("餐饮"))))
        // Duplicates also ignore case, and DUPLICATE is reported ahead of LIMIT on a full list.
        assertEquals(NameError.DUPLICATE, error("C1", twenty))
        assertEquals(NameError.LIMIT, error("新的", twenty))
        // A rename is not checked against itself, so it passes even at the limit.
        assertNull(error("C1", twenty, renaming = "c1"))
        // The result is trimmed, and each inner run of whitespace becomes one space.
        assertEquals("早 餐", CustomCategories.validate("  早 \t 餐 ", emptyList()))
    }

    @Test fun graphemesCountAsOneCharacter() {
        assertEquals(6, CustomCategories.characterCount("Coffee"))
        assertEquals(1, CustomCategories.characterCount("👍🏽"))
        assertEquals(1, CustomCategories.characterCount("🇨🇳"))
        // 2 graphemes plus 6 characters make 8, which is within the limit.
        assertNull(error("👍🏽🇨🇳一二三四五六"))
    }

    @Test fun mergedAndDecodeList() {
        // The first list wins. "gym" is dropped as a case-insensitive duplicate of "Gym", which
        // keeps its icon. The 22 distinct names are cut to 20.
        val merged = CustomCategories.merged(listOf(CustomCategory("Gym", "bolt.fill")), listOf(CustomCategory("gym"), CustomCategory("猫")) + twenty)
        assertEquals(CustomCategory("Gym", "bolt.fill"), merged[0])
        assertEquals(listOf("Gym", "猫"), merged.take(2).map { it.name })
        assertEquals(20, merged.size)
        val list = Json.parseToJsonElement(
            """[{"name":" 游  戏 ","icon":"nope"},{"name":"游戏"},{"name":"餐饮"},{"name":1},3,{"icon":"wifi"},{"name":"宠物","icon":"pawprint.fill"}]"""
        )
        // The unknown icon becomes "tag.fill" and the name's spaces are collapsed. Entries that
        // are not objects, that lack a string name or that use a built-in name are dropped. "游戏"
        // stays distinct from "游 戏".
        assertEquals(listOf(CustomCategory("游 戏", "tag.fill"), CustomCategory("游戏"), CustomCategory("宠物", "pawprint.fill")),
            CustomCategories.decodeList(list))
        // Input that is not an array decodes to an empty list.
        assertEquals(emptyList<CustomCategory>(), CustomCategories.decodeList(JsonPrimitive("x")))
    }

    @Test fun stateCodecKeepsUnknownKeys() {
        val obj = Json.parseToJsonElement("""{"transactions":[],"userProfile":{"name":"林"},"later":[1,2]}""").jsonObject
        val state = StateCodec.decode(obj)
        // Unknown top-level keys land in extras.
        assertEquals(setOf("userProfile", "later"), state.extras.keys)
        val out = StateCodec.encode(state.copy(extras = JsonObject(state.extras + ("customCats" to JsonArray(emptyList())))))
        assertEquals(obj["later"], out["later"])
        assertEquals(obj["userProfile"], out["userProfile"])
        // The output holds the five known keys plus every extra.
        assertEquals(setOf("transactions", "gameProgress", "lessonProgress", "challenges", "customCats", "userProfile", "later"), out.keys)
        assertEquals(AppState(), StateCodec.decode(StateCodec.encode(AppState())))
    }

    @Test fun storeMonthAndWeekSumsAndRecordDays() {
        // a, b and c are today, d is 40 days ago and e is 400 days ago. The extra "keep" key tests
        // pass-through.
        val fake = FakeServer({ false }) { """{"appState":{"keep":true,"transactions":[
            ${tx("a", "out", "food", "饭", 10.5, ts(0))},
            ${tx("b", "out", "fun", "玩", 4.5, ts(0))},
            ${tx("c", "in", "income", "钱", 100.0, ts(0))},
            ${tx("d", "out", "food", "旧", 30.0, ts(40))},
            ${tx("e", "in", "income", "旧", 8.0, ts(400))}]}}""" }
        // Built directly on this test's Application, with no activity.
        val store = AppStore(app)
        // Login loads /state into the store.
        runBlocking { assertTrue(store.login("13800000000", "pw")) }
        // Month expense is 10.5 + 4.5 = 15.
        assertEquals(15.0, store.monthOut, 0.001)
        assertEquals(100.0, store.getMonthIn(), 0.001)
        assertEquals(85.0, store.monthNet, 0.001)
        // The all-time balance is 100 + 8 − 10.5 − 4.5 − 30 = 63.
        assertEquals(63.0, store.getTotalNet(), 0.001)
        // Three distinct days have entries: today, 40 days ago and 400 days ago.
        assertEquals(3, store.recordDays)
        val txs: List<Transaction> = store.state.transactions
        assertEquals(listOf("a", "b", "c"), txs.filter { isThisWeek(it.ts) }.map { it.id })
        assertEquals(listOf("a", "b", "c"), txs.filter { isSameMonth(it.ts) }.map { it.id })
        assertFalse(isThisWeek(ts(8)))
        runBlocking { store.deleteTransaction("b") }
        assertEquals(10.5, store.monthOut, 0.001)
        var waited = 0
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each time, because
        // the save is posted back to it.
        while (synchronized(fake.puts) { fake.puts.isEmpty() } && waited++ < 200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // The saved state still carries the unknown "keep" key.
        assertTrue(fake.puts.last().contains("\"keep\":true"))
        // No rule owns this server, so the test shuts it down.
        fake.server.shutdown()
    }
}
