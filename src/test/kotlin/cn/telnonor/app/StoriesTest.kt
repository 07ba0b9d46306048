/*
 * Plays the Stories tab of MainActivity under Robolectric as an onboarded guest, using the bundled
 * story and lesson data. Before the rule starts the activity, the initializers seed prefs with the
 * onboarded flag and a guest state holding two challenges, then install a fresh view-model
 * factory. The server only answers auth/me, with no user. UI tests open the tab through start()
 * and press nodes by text or by test tag, checking the store afterwards. The last tests call the
 * verdict, trap-count and ending rules directly.
 */
package cn.telnonor.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.Content
import cn.telnonor.app.data.Phase
import cn.telnonor.app.data.StoryScene
import cn.telnonor.app.data.StoryTrapProgress
import cn.telnonor.app.data.StoryVerdict
import cn.telnonor.app.data.bestChoices
import cn.telnonor.app.data.verdict
import cn.telnonor.app.ui.components.LEARN_CATS
import cn.telnonor.app.ui.screens.pickByScore
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The stories jobs, through MainActivity as an onboarded guest, on the data in src/main/assets. */
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * ISO date back days before today, for example day(0) for today; seeding with relative days
     * keeps the challenge's progress the same on any run.
     */
    private fun day(back: Long) = LocalDate.now().minusDays(back).toString()
    // A 3-day challenge with two earlier days checked, and an abandoned one.
    private val guest = """{"challenges":[
        {"id":"c1","defId":"no-takeout-3","status":"active","startDay":"${day(2)}","checkDays":["${day(2)}","${day(1)}"]},
        {"id":"c2","defId":"no-tea-3","status":"abandoned","startDay":"${day(9)}","checkDays":[]}]}"""
    private val server = appServer {
        // No user on auth/me keeps the app in guest mode; every other request gets a 404.
        if (it.path!!.endsWith("auth/me")) MockResponse().setBody("""{"user":null}""")
        else MockResponse().setResponseCode(404)
    }.also {
        // commit writes synchronously, so the flag and guest state are on disk before the activity
        // reads them.
        prefs().edit().putBoolean("onboarded", true).putString("guest.state.v1", guest).commit()
        freshViewModelFactory()
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because the activity exists only once the rule has launched it.
     */
    private val store by lazy { ViewModelProvider(rule.activity)[AppStore::class.java] }

    private fun booted() = rule.until(20_000) { store.phase == Phase.APP }
    private fun start() {
        booted()
        rule.onNode(isTab("故事")).performClick()
    }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    private fun seen(text: String) = rule.onNodeWithText(text).assertExists()
    /**
     * The back dispatcher is called on the UI thread, then the test waits for the screen to
     * settle.
     */
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    @Test fun storiesTab() {
        start()
        // Completing month-life gives exactly one "✓ 已通关" badge on the tab.
        store.markGameComplete("month-life")
        seen("故事里的钱都是模拟的，放心大胆做选择，做错了也只是长经验。")
        seen("手机突然摔坏了")
        assertEquals(1, rule.onAllNodesWithText("✓ 已通关").fetchSemanticsNodes().size)
        // Every learning category shows its Chinese label.
        LEARN_CATS.values.forEach { seen(it.zh) }
        store.setLessonDone("l-save", true)
        rule.onNodeWithContentDescription("已完成").assertExists()
        click("识破稳赚骗局")
        seen("今天的小任务")
        back()
        click("认知图鉴")
        // Finishing month-life unlocks 3 of the 5 codex entries.
        seen("已解锁 3 / 5")
        back()
        click("我的挑战")
        seen("推荐挑战")
        back()
        click("练习沙盘")
        // The sandbox opens as its own page, so the row's label is no longer on screen.
        rule.onNodeWithText("练习沙盘").assertDoesNotExist()
        back()
        click("一个月生活费大作战")
        seen("再玩一次")
    }

    @Test fun playStoryToScoredEnding() {
        start()
        click("一个月生活费大作战")
        tap("story.start")
        // The story opens at a ¥1000 balance; after the second best pick it reads ¥988, so that
        // choice costs 12.
        seen("¥1000")
        tap("story.choice.0")
        seen("好选择"); seen("心情 +5")
        tap("story.next")
        tap("story.choice.0")
        seen("¥988")
        tap("story.next")
        tap("story.choice.0")
        seen("看看结果")
        tap("story.next")
        // The final scene has no end id: the ending comes from the score, 9.
        seen("稳稳到月底"); seen("3 个坑全部避开"); seen("做得好"); seen("养成习惯")
        // Reaching the ending marks the game done in the store.
        assertTrue(store.isGameDone("month-life"))
        tap("story.done")
        seen("✓ 已通关")
    }

    @Test fun wrongPickAlertAndEndId() {
        start()
        click("手机突然摔坏了")
        tap("story.start")
        // Choice 2 is a wrong pick, so an alert with four explaining sections opens before the
        // scene moves on.
        tap("story.choice.2")
        seen("你选的是"); seen("接下来会发生什么"); seen("为什么要小心"); seen("下次可以这样做")
        tap("story.wrong.ok")
        rule.onNodeWithText("你选的是").assertDoesNotExist()
        seen("这步有坑")
        tap("story.next")
        // The wrong pick carries end "debt", so the story ends there.
        seen("背上了高额欠款"); seen("避开了 0 / 1 个坑")
        assertTrue(store.isGameDone("phone-broke"))
    }

    @Test fun lessonMarkAndUnmark() {
        start()
        click("给生活费做个预算")
        listOf("重点", "学生例子", "今天的小任务", "配套视频", "▶ 三分钟学会做预算").forEach(::seen)
        tap("lesson.done")
        seen("已完成 · 取消标记")
        // Marking the lesson twice keeps a single entry; lessonProgress holds no duplicates.
        assertEquals(listOf("l-budget"), store.state.lessonProgress)
        store.setLessonDone("l-budget", true)
        assertEquals(listOf("l-budget"), store.state.lessonProgress)
        tap("lesson.done")
        seen("标记完成")
        // Unmarking removes the entry again, leaving the list empty.
        assertTrue(store.state.lessonProgress.isEmpty())
    }

    @Test fun codexUnlocksWithItsStory() {
        start()
        click("认知图鉴")
        seen("还没有解锁图鉴")
        // All 5 entries start locked; finishing phone-broke unlocks 2 of them, leaving 3.
        assertEquals(5, rule.onAllNodesWithText("未 解 锁").fetchSemanticsNodes().size)
        store.markGameComplete("phone-broke")
        rule.waitForIdle()
        rule.onNodeWithText("还没有解锁图鉴").assertDoesNotExist()
        seen("• 承诺「稳赚不赔」「一个月翻倍」"); seen("✓ 借钱前先算清要还的总数")
        assertEquals(3, rule.onAllNodesWithText("未 解 锁").fetchSemanticsNodes().size)
        // A locked entry links to the story that unlocks it, and tapping it opens that story's
        // start page.
        rule.onAllNodesWithText("通关 《一个月生活费大作战》 解锁 →")[0].performScrollTo().performClick()
        seen("开始游戏")
    }

    @Test fun challengesCheckInAndStart() {
        start()
        click("我的挑战")
        // Two checked days show ¥40, which is ¥20 a day; the third check-in brings it to ¥60 and
        // finishes the challenge.
        seen("2 / 3 天"); seen("累计省下"); seen("¥40")
        // The third distinct day finishes the 3-day challenge.
        click("今日打卡")
        seen("🏅 挑战完成"); seen("¥60")
        assertEquals("done", store.state.challenges.first { it.id == "c1" }.status)
        // Starting the first recommended challenge adds a fresh 7-day one with no days checked.
        rule.onAllNodesWithText("开始")[0].performScrollTo().performClick()
        seen("0 / 7 天")
        click("今日打卡")
        seen("今天已打卡")
        // A second check-in on the same day adds nothing: checkDays still has 1 entry.
        store.checkInChallenge(store.getActiveChallenges().single().id)
        assertEquals(1, store.getActiveChallenges().single().checkDays.size)
    }

    @Test fun abandonedChallengeRestarts() {
        booted()
        // The abandoned no-tea-3 entry is kept, and starting again appends one active copy dated
        // today. The repeated call adds no second copy.
        store.startChallenge("no-tea-3")
        store.startChallenge("no-tea-3")
        val tea = store.state.challenges.filter { it.defId == "no-tea-3" }
        assertEquals(listOf("abandoned", "active"), tea.map { it.status })
        assertEquals(day(0), tea[1].startDay)
    }

    @Test fun verdictAndTraps() {
        // The highest score is BEST, any lower score is OKAY, and a choice without a score is
        // WRONG.
        val scene = StoryScene(choices = listOf(Choice("a", score = 3), Choice("b", score = 1), Choice("c")))
        assertEquals(listOf(StoryVerdict.BEST, StoryVerdict.OKAY, StoryVerdict.WRONG), scene.choices.map { scene.verdict(it) })
        assertEquals(listOf("a"), scene.bestChoices().map { it.label })
        // When no choice in a scene has a score, verdict returns null.
        assertNull(StoryScene(choices = listOf(Choice("x"), Choice("y"))).verdict(Choice("x")))
        // A null verdict is recorded but not judged: of 4 records, 3 are judged, 1 is a mistake,
        // and dodged is 3 − 1 = 2.
        val p = StoryTrapProgress().record(StoryVerdict.BEST).record(null).record(StoryVerdict.WRONG).record(StoryVerdict.OKAY)
        assertEquals(3, p.judged); assertEquals(1, p.mistakes); assertEquals(2, p.dodged)
    }

    @Test fun endingByScore() {
        start()
        val story = Content.story("month-life")!!
        // Endings come from score bands: 0 gives the lowest ending, 3 and 6 share the middle one,
        // and 9 gives the best.
        assertEquals(listOf("月中就吃土", "勉强撑到月底", "勉强撑到月底", "稳稳到月底"),
            listOf(0, 3, 6, 9).map { pickByScore(story, mutableIntStateOf(it)).title })
        val phone = Content.story("phone-broke")!!
        assertEquals(listOf("有惊无险", "稳住了应急金"), listOf(1, 6).map { pickByScore(phone, mutableIntStateOf(it)).title })
    }
}
