package cn.telnonor.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** This test's Application. */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** The app's own preferences. */
internal fun prefs(): SharedPreferences = app.getSharedPreferences("bb_prefs", Context.MODE_PRIVATE)

/** Past the first-run slides: the app starts as a guest. */
internal fun onboardedGuest() = prefs().edit().putBoolean("onboarded", true).commit()

/** Starts this server and points the app at it through the telnonor.server setting. */
internal fun MockWebServer.startForApp() = apply {
    start()
    System.setProperty("telnonor.server", url("/").toString().trimEnd('/'))
}

/** A started MockWebServer, named to the app, that answers each request with [answer]. */
internal fun appServer(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
}.startForApp()

/**
 * AndroidViewModelFactory keeps its first Application in a static field, and Robolectric keeps statics from one
 * test to the next: forget it, so the activity's store gets this test's application (its prefs, alarms, notifications).
 */
internal fun freshViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * Waits for [cond], running the main looper as it goes: Robolectric keeps it paused, so what background
 * work (the store's coroutines, the server's answers) posts back to it only runs when asked.
 */
internal fun ComposeTestRule.until(ms: Long = 10_000, cond: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }

/** The bottom bar's tab labelled [label]. */
internal fun isTab(label: String) = hasText(label).and(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
