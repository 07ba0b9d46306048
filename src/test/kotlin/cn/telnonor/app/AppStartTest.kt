/*
 * Boots MainActivity against a server that reports no signed-in user and answers 404 for
 * everything else, the version manifest included. It then checks that a fresh install leaves
 * loading for the AUTH phase with the first-run slides on screen. The store comes from the
 * activity's ViewModelProvider, so it is the same instance the screen reads.
 */
package cn.telnonor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Phase
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // A server with no session: /auth/me answers no user, the version manifest is missing.
    private val server = appServer {
        if (it.path!!.endsWith("auth/me")) MockResponse().setBody("""{"user":null}""")
        else MockResponse().setResponseCode(404)
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInstallBootsIntoFirstRun() {
        val store = ViewModelProvider(rule.activity)[AppStore::class.java]
        rule.until(20_000) { store.phase != Phase.LOADING }
        assertEquals(Phase.AUTH, store.phase)
        // The skip button belongs to the first-run slides, so finding it shows the app knows this
        // is a new install.
        rule.onNodeWithText("跳过").assertExists()
    }
}
