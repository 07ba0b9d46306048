/*
 * Robolectric tests that queue canned MockWebServer responses, call ApiClient, then check the
 * results, the request paths, the ApiError codes and the Cookie headers. Before each test the
 * server is started through startForApp; after it the telnonor.server property is cleared and the
 * server is shut down. A fresh ApiClient is built for every call, so the cookie test shows the
 * session persisting across client instances.
 */
package cn.telnonor.app

import androidx.test.core.app.ApplicationProvider
import cn.telnonor.app.data.ApiClient
import cn.telnonor.app.data.ApiError
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's rules against MockWebServer, reached through the telnonor.server setting. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own server.
     */
    private val server = MockWebServer()
    /**
     * A new client for each call, so nothing is shared through one client object.
     */
    private fun api() = ApiClient(ApplicationProvider.getApplicationContext())
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Before fun start() { server.startForApp() }

    @After fun stop() {
        System.clearProperty("telnonor.server")
        // runCatching covers a server that failuresMapToCodes has already shut down.
        runCatching { server.shutdown() }
    }

    /**
     * Returns the ApiError the block throws. fail's AssertionError is not an ApiError, so it
     * propagates; the extra throw lets the try expression be typed as ApiError.
     */
    private fun code(block: suspend () -> Unit): ApiError = runBlocking {
        try { block(); fail("no ApiError"); throw AssertionError() } catch (e: ApiError) { e }
    }

    /**
     * Responses are served in the order they were queued, so the first call gets the user and the
     * second gets the manifest.
     */
    @Test fun settingPointsApiAndVersionManifestAtTheServer() = runBlocking {
        // The "extra" field is unknown to the user object, and me() still has to succeed with it
        // present.
        server.enqueue(json("""{"user":{"id":7,"identifier":"a@b.cn","nickname":"小明","extra":1}}"""))
        server.enqueue(json("""{"latestBuild":60000,"note":"n"}"""))
        assertEquals("小明", api().me()!!.nickname)
        assertEquals(60000, api().appVersion().latestBuild)
        assertEquals("/api.php?r=/auth/me", server.takeRequest().path)
        assertEquals("/version-android.json", server.takeRequest().path)
    }

    @Test fun failuresMapToCodes() {
        server.enqueue(json("""{"error":{"code":"BAD_CREDENTIALS","message":"账号或密码错误"}}""", 401))
        code { api().login("a@b.cn", "x") }.let {
            assertEquals("BAD_CREDENTIALS", it.code); assertEquals("账号或密码错误", it.message)
        }
        // A non-JSON error body falls back to the code HTTP_ followed by the status.
        server.enqueue(json("<html>bad gateway</html>", 502))
        assertEquals("HTTP_502", code { api().me() }.code)
        // Under /feedback/ a 404 is HTTP_404 even with an error body; plain /feedback reads the body.
        server.enqueue(json("""{"error":{"code":"THREAD_NOT_FOUND","message":"m"}}""", 404))
        assertEquals("HTTP_404", code { api().feedbackThreads(null) }.code)
        server.enqueue(json("""{"error":{"code":"THREAD_NOT_FOUND","message":"m"}}""", 404))
        assertEquals("THREAD_NOT_FOUND", code { api().sendFeedback("hi", "d", emptyList(), null) }.code)
        // A 200 response with an unparsable body becomes DECODE.
        server.enqueue(json("not json"))
        assertEquals("DECODE", code { api().me() }.code)
        // With the server shut down, the connection fails and the call maps to NETWORK.
        server.shutdown()
        assertEquals("NETWORK", code { api().me() }.code)
    }

    /**
     * Counts: the first call meets a disconnect, a 503 and then success, giving 3 requests. Three
     * fallback replies exhaust the retries, giving 6. A 400 is not retried, giving 7.
     */
    @Test fun aiChatRetriesNetwork5xxAndFallbackButNot4xx() = runBlocking {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(json("", 503))
        server.enqueue(json("""{"reply":"好"}"""))
        assertEquals("好", api().aiChat("hi"))
        assertEquals(3, server.requestCount)
        repeat(3) { server.enqueue(json("""{"reply":"x","source":"fallback"}""")) }
        assertEquals("AI_FALLBACK", code { api().aiChat("hi") }.code)
        assertEquals(6, server.requestCount)
        server.enqueue(json("", 400))
        assertEquals("HTTP_400", code { api().aiChat("hi") }.code)
        assertEquals(7, server.requestCount)
    }

    @Test fun cookieJarKeepsSessionForNewClientAndForgetsItOnLogout() = runBlocking {
        server.enqueue(json("""{"user":{"id":1,"identifier":"a@b.cn","nickname":"n"}}""")
            .addHeader("Set-Cookie", "bb_session=abc123; Path=/; HttpOnly"))
        api().login("a@b.cn", "Abcdefgh")
        server.takeRequest()
        server.enqueue(json("""{"user":null}"""))
        api().me()
        // The cookie from the login response reaches a request made by a different ApiClient
        // instance.
        assertTrue(server.takeRequest().getHeader("Cookie")!!.contains("bb_session=abc123"))
        server.enqueue(json("{}"))
        api().logout()
        server.takeRequest()
        server.enqueue(json("""{"user":null}"""))
        api().me()
        // After logout, no Cookie header is sent at all.
        assertNull(server.takeRequest().getHeader("Cookie"))
    }
}
