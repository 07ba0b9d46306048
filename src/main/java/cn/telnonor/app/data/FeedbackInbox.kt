package cn.telnonor.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackInbox(
    private val scope: CoroutineScope,
    private val service: FeedbackService,
    private val currentKey: () -> String?,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _threads = MutableStateFlow<List<FeedbackThread>>(emptyList())
    val threads: StateFlow<List<FeedbackThread>> = _threads.asStateFlow()
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    private val _unavailable = MutableStateFlow(false)
    val unavailable: StateFlow<Boolean> = _unavailable.asStateFlow()

    // Bumped on account change so results of requests started earlier are dropped.
    private var generation = 0L
    private var fetchJob: Job? = null
    private var lastFetch: Long? = null
    private var owner: Int? = null
    private var paused = true

    private fun publish(list: List<FeedbackThread>) {
        _threads.value = list
        _unread.value = list.sumOf { it.unread.coerceAtLeast(0) }
    }

    fun clearForAccountChange() {
        paused = true
        generation += 1
        fetchJob?.cancel()
        lastFetch = null
        publish(emptyList())
        _unavailable.value = false
    }

    fun setOwner(userId: Int?) {
        clearForAccountChange()
        owner = userId
        paused = false
        refresh(force = true)
    }

    fun refresh(force: Boolean = false) {
        if (paused) return
        val key = currentKey()
        if (owner == null && key == null) return publish(emptyList())
        if (!force) {
            if (fetchJob?.isActive == true) return
            lastFetch?.let { if (clock() - it < 10 * 60_000L) return }
        }
        fetchJob?.cancel()
        val token = generation
        fetchJob = scope.launch {
            try {
                val response = service.feedbackThreads(key)
                ensureActive()
                if (token != generation) return@launch
                publish(response.threads)
                _unavailable.value = false
                lastFetch = clock()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (token == generation && e is ApiError && e.code == "HTTP_404") {
                    publish(emptyList())
                    _unavailable.value = true
                    lastFetch = clock()
                }
            }
        }
    }

    suspend fun markRead(id: Int) {
        if (paused) return
        val old = threads.value.firstOrNull { it.id == id && it.unread > 0 } ?: return
        val token = generation
        fetchJob?.cancel()
        publish(threads.value.map { if (it.id == id) it.copy(unread = 0) else it })
        try {
            service.markFeedbackRead(id, currentKey())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (token == generation) publish(threads.value.map { if (it == old.copy(unread = 0)) old else it })
        }
    }

    suspend fun sendFollowUp(text: String, id: Int) {
        val body = text.trim()
        if (body.isEmpty() || paused) return
        require(body.codePointCount(0, body.length) <= 1000)
        val token = generation
        val key = currentKey()
        val newest = service.sendFeedbackReply(id, body, key)
        currentCoroutineContext().ensureActive()
        if (token != generation) return
        fetchJob?.cancel()
        publish(listOf(newest) + threads.value.filterNot { it.id == id })
    }
}

/** 反馈收件箱里的相对/绝对时间串。 */
fun feedbackTime(
    epochSeconds: Double,
    nowMillis: Long = System.currentTimeMillis(),
    english: Boolean = BBLang.isEN,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Elapsed seconds; a future timestamp gives a negative value and shows as just now.
    val ago = (nowMillis.toDouble() / 1000.0) - epochSeconds
    if (ago < 60) return if (english) "Just now" else "刚刚"
    // Minutes are truncated, so 150 s gives "2 min ago".
    if (ago < 3600) return if (english) "${(ago / 60).toInt()} min ago" else "${(ago / 60).toInt()} 分钟前"

    val d = Instant.ofEpochSecond(epochSeconds.toLong()).atZone(zone)
    val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
    val locale = if (english) Locale.US else Locale.CHINA
    if (d.toLocalDate() == now.toLocalDate()) {
        return (if (english) "Today " else "今天 ") + d.format(DateTimeFormatter.ofPattern("HH:mm", locale))
    }
    // Same-year dates omit the year; other years omit the time.
    val pattern = if (d.year == now.year)
        (if (english) "MMM d HH:mm" else "M月d日 HH:mm")
    else
        (if (english) "MMM d, yyyy" else "yyyy年M月d日")
    return d.format(DateTimeFormatter.ofPattern(pattern, locale))
}
