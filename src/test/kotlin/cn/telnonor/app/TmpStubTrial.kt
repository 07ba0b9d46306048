package cn.telnonor.app

import androidx.test.core.app.ApplicationProvider
import cn.telnonor.app.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpStubTrial {
    @Test fun trial(): Unit = runBlocking {
        System.setProperty("telnonor.server", "http://127.0.0.1:8772")
        val api = ApiClient(ApplicationProvider.getApplicationContext())
        val id = "s${System.nanoTime() % 100000}@x.cn"
        val c = api.sendCode(id, "register")
        println("TRIAL code " + c)
        val u = api.register(id, "Abcdefgh1", "小明", "14+", c.devCode!!)
        api.saveState(AppState(transactions = listOf(Transaction("tx1", "out", "food", "饭", 12.5, nowTs(), Reflect(need = "需要")))))
        api.logout()
        println("TRIAL me after logout " + api.me())
        try { api.login(id, "wrong") } catch (e: ApiError) { println("TRIAL bad login " + e.code + " " + e.message) }
        val u2 = ApiClient(ApplicationProvider.getApplicationContext()).login(id, "Abcdefgh1")
        val s = ApiClient(ApplicationProvider.getApplicationContext()).loadState()
        println("TRIAL state " + s)
        assertEquals(u.id, u2.id); assertEquals(12.5, s.transactions.single().amount, 0.0)
        api.sendFeedback("hi", "diag", listOf("aGk="), null)
        val t = api.feedbackThreads(null).threads.single()
        println("TRIAL reply " + api.sendFeedbackReply(t.id, "more", null))
        api.markFeedbackRead(t.id, null)
        println("TRIAL ai " + api.aiChat("奶茶"))
        println("TRIAL version " + api.appVersion())
        try { api.sendFeedbackReply(99, "x", null) } catch (e: ApiError) { println("TRIAL nf " + e.code) }
    }
}
