/*
 * Hosts the app's Compose UI on one shared AppStore view model, after loading content, language
 * and localization data. An open-stories intent, whether it arrives at launch or through
 * onNewIntent, sets the store's openStories flag. While the activity is resumed, a coroutine
 * refreshes the reminder and the feedback data, then reports elapsed foreground time to the store
 * about once a second. Leaving the resumed state cancels that loop, and its finally block reports
 * whatever time remains.
 */
package cn.telnonor.app

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.Content
import cn.telnonor.app.data.DailyReminder
import cn.telnonor.app.data.L10n
import cn.telnonor.app.ui.screens.RootScreen
import cn.telnonor.app.ui.theme.TelnoNorTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so the ViewModelProvider lookup first runs inside onCreate. The same AppStore instance
     * is kept across configuration changes.
     */
    private val store: AppStore by lazy {
        ViewModelProvider(this).get(AppStore::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化共享数据源与 i18n 语言。
        Content.load(applicationContext)
        BBLang.init(applicationContext)
        L10n.load(applicationContext)

        // 以 OPEN_STORIES 动作启动：直接打开「省钱故事卡片」页。
        if (intent?.action == DailyReminder.ACTION_OPEN_STORIES) {
            store.openStories = true
        }

        // 回到前台（RESUMED）即检查本地通知并刷新反馈数据；
        // 并在前台期间每秒累计使用时长。
        lifecycleScope.launch {
            // The block restarts on every resume and is cancelled on pause, which is what ends the
            // endless loop below and triggers its finally block.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                store.refreshReminder()
                store.feedback.refresh()
                // elapsedRealtime is monotonic, so wall-clock changes don't skew totals. Each
                // sample is the measured gap: a delay that actually took 1003 ms reports 1003, not
                // 1000.
                var lastMs = SystemClock.elapsedRealtime()
                try {
                    while (true) {
                        delay(1000)
                        val now = SystemClock.elapsedRealtime()
                        store.trackForeground(now - lastMs)
                        lastMs = now
                    }
                } finally {
                    // 收尾最后一段采样（含不足 1 秒的余量）。
                    store.trackForeground(SystemClock.elapsedRealtime() - lastMs)
                }
            }
        }

        setContent {
            TelnoNorTheme {
                RootScreen(store = store)
            }
        }
    }

    // Activity 被复用时，新的 Intent 经 onNewIntent 送达。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == DailyReminder.ACTION_OPEN_STORIES) {
            store.openStories = true
        }
    }
}
