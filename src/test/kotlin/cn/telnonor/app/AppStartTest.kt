package cn.telnonor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Phase
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // A server with no session: /auth/me answers no user, the version manifest is missing.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("auth/me")) MockResponse().setBody("""{"user":null}""")
                else MockResponse().setResponseCode(404)
        }
        start()
        System.setProperty("telnonor.server", url("/").toString().trimEnd('/'))
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInstallBootsIntoFirstRun() {
        val store = ViewModelProvider(rule.activity)[AppStore::class.java]
        rule.waitUntil(20_000) { store.phase != Phase.LOADING }
        assertEquals(Phase.AUTH, store.phase)
        rule.onNodeWithText("跳过").assertExists()
    }
}
