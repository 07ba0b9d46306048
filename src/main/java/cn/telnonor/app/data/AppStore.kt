/*
 * Holds the app's session as Compose state: the signed-in user, the AppState document of
 * transactions, lesson and story progress, challenges and extras, plus the update, rating and
 * reminder prompts. boot() chooses between a signed-in session, whose state is fetched from the
 * server with one retry, and guest mode, whose state is decoded from preferences. Login,
 * registration and password reset fetch the server copy, merge any guest data into it and then
 * switch phase to APP. The data-editing methods replace state with an edited copy and call save(),
 * which writes guests to preferences and pushes a user's state to the server from a coroutine. The
 * feedback inbox is cleared before each account change and given the new owner afterwards.
 */
package cn.telnonor.app.data

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class AppStore(
    app: Application,
) : AndroidViewModel(app) {

    /**
     * Public so screens can use the repository directly; it shares only the Application with this
     * store.
     */
    val blitz = BlitzRepository(app)
    private val api = ApiClient(app)

    /**
     * A separate preferences file from bb_prefs; in the shown code only currentFeedbackKey and
     * ensureFeedbackKey touch it.
     */
    private val feedbackPrefs =
        app.getSharedPreferences("bb_feedback", Context.MODE_PRIVATE)
    /**
     * Passed as a function reference, so the inbox reads whatever key is stored at the moment it
     * asks, including one created later by ensureFeedbackKey.
     */
    val feedback = FeedbackInbox(viewModelScope, api, ::currentFeedbackKey)

    /**
     * Holds the onboarding flag, the guest state JSON, the counted usage seconds, the
     * rating-prompted flag and the skipped update build.
     */
    private val prefs = app.getSharedPreferences("bb_prefs", Context.MODE_PRIVATE)

    /**
     * Stays LOADING until boot() finishes, then becomes APP or AUTH.
     */
    var phase by mutableStateOf(Phase.LOADING)
        private set
    var user by mutableStateOf<User?>(null)
        private set
    var state by mutableStateOf(AppState())
        private set
    /**
     * Publicly settable so the UI can clear it after showing the message.
     */
    var errorMessage by mutableStateOf<String?>(null)
    var onboarded by mutableStateOf(prefs.getBoolean("onboarded", false))
        private set

    /**
     * While non-null, trackForeground stops counting, and a forced prompt cannot be cleared
     * through skipUpdate.
     */
    var update by mutableStateOf<UpdatePrompt?>(null)

    var engagementReady by mutableStateOf(false)
        private set
    /**
     * Carries the sub-second leftover between calls so that short intervals still add up; it lives
     * only in memory.
     */
    private var foregroundRemainderMs = 0L

    /**
     * Re-read from DailyReminder after every change instead of copying the requested value.
     */
    var reminderEnabled by mutableStateOf(DailyReminder.enabled(app))
        private set

    var openStories by mutableStateOf(false)

    init {
        // Loaded before any challenge or codex lookup below reads Content.
        Content.load(app)
    }

    /** 累计前台活跃秒数（上限 180 秒），达标后提示好评。 */
    fun trackForeground(milliseconds: Long) {
        // Counting only happens in the main app with no update dialog showing.
        if (phase != Phase.APP || update != null) return
        // Once the prompt has been shown, counting stops for good.
        if (prefs.getBoolean("bb.engage.prompted.v1", false)) return
        foregroundRemainderMs += milliseconds.coerceAtLeast(0)
        // Example: a 700 ms leftover plus a 1500 ms call gives 2200 ms, so 2 seconds are credited
        // and 200 ms are kept for the next call.
        val credited = foregroundRemainderMs / 1000
        foregroundRemainderMs %= 1000
        // Example: 179 stored seconds plus 2 credited gives 181, which is capped to 180, so
        // engagementReady becomes true.
        val used = (prefs.getLong("bb.usage.seconds", 0L) + credited).coerceAtMost(180L)
        prefs.edit().putLong("bb.usage.seconds", used).apply()
        engagementReady = used >= 180L
    }

    fun markEngagementPrompted() {
        // Setting this flag makes trackForeground return early, so engagementReady cannot turn
        // true again.
        prefs.edit().putBoolean("bb.engage.prompted.v1", true).apply()
        engagementReady = false
    }

    fun skipUpdate() {
        val prompt = update ?: return
        // Forced prompts cannot be dismissed. For an optional one, the build is remembered so that
        // applyVersionInfo skips that same latestBuild later.
        if (prompt.force) return
        prefs.edit().putInt("bb.update.skippedBuild", prompt.build).apply()
        update = null
    }

    /**
     * Returns what DailyReminder.setEnabled reports, while reminderEnabled shows whatever
     * DailyReminder stores afterwards.
     */
    fun setReminderEnabled(enabled: Boolean): Boolean {
        val result = DailyReminder.setEnabled(getApplication(), enabled)
        reminderEnabled = DailyReminder.enabled(getApplication())
        return result
    }

    fun refreshReminder() {
        DailyReminder.resync(getApplication())
        reminderEnabled = DailyReminder.enabled(getApplication())
    }
    val isGuest: Boolean get() = user == null
    /**
     * Becomes true only after a server fetch succeeds. While it is false, save() first fetches the
     * server copy and merges it before pushing.
     */
    private var serverStateLoaded = false

    fun finishOnboarding() {
        onboarded = true
        // Persisted because enterGuest checks onboarded to decide between APP and AUTH on later
        // boots.
        prefs.edit().putBoolean("onboarded", true).apply()
        phase = Phase.APP
    }

    fun boot() {
        viewModelScope.launch {
            try {
                val u = api.me()
                // Both a null user and any exception lead to guest mode.
                if (u == null) {
                    enterGuest()
                } else {
                    user = u
                    feedback.setOwner(u.id)
                    val loaded = fetchServerState()
                    // If the fetch fails the user still enters APP with an empty AppState. The
                    // flag stays false, so the first save() merges with the server copy before
                    // pushing.
                    serverStateLoaded = loaded != null
                    state = loaded ?: AppState()
                    phase = Phase.APP
                }
            } catch (_: Exception) {
                enterGuest()
            }
            // Runs after either branch. checkUpdate swallows its own errors, so it cannot undo the
            // session decision.
            checkUpdate()
        }
    }

    private fun enterGuest() {
        user = null
        feedback.setOwner(null)
        state = loadGuestState()
        // A guest who never finished onboarding is sent to AUTH.
        phase = if (onboarded) Phase.APP else Phase.AUTH
    }

    private val guestKey = "guest.state.v1"
    private fun loadGuestState(): AppState {
        // A missing or undecodable entry gives a fresh AppState. The bad entry is left in
        // preferences.
        val raw = prefs.getString(guestKey, null)
        if (raw != null) {
            val decoded = runCatching {
                StateCodec.decode(bbJson.parseToJsonElement(raw).jsonObject)
            }.getOrNull()
            if (decoded != null) return decoded
        }
        return AppState()
    }

    private fun saveGuestState() {
        // Encoding or write failures are swallowed, so a guest edit can be lost without notice.
        runCatching {
            val json = bbJson.encodeToString(
                JsonObject.serializer(),
                StateCodec.encode(state),
            )
            prefs.edit().putString(guestKey, json).apply()
        }
    }

    private fun clearGuestState() {
        prefs.edit().remove(guestKey).apply()
    }

    // 拉取失败时等 800ms 再重试一次，仍失败返回 null。
    private suspend fun fetchServerState(): AppState? {
        repeat(2) { attempt ->
            try { return api.loadState() } catch (_: Exception) {}
            if (attempt == 0) delay(800)
        }
        return null
    }

    // 回存失败时同样等 800ms 再试一次，仍失败返回 false。
    private suspend fun pushServerState(): Boolean {
        repeat(2) { attempt ->
            try { api.saveState(state); return true } catch (_: Exception) {}
            if (attempt == 0) delay(800)
        }
        return false
    }

    /** 拉取服务端状态并并入本机访客数据，有变化时回存服务端，存好后清掉访客数据。 */
    private suspend fun adoptServerState() {
        val merged = fetchServerState()
        if (merged == null) {
            // On a failed fetch the device keeps showing and storing guest data, and
            // serverStateLoaded stays false so the next save() tries the merge again.
            state = loadGuestState()
            serverStateLoaded = false
            return
        }
        serverStateLoaded = true
        state = adoptGuestState(merged, loadGuestState())
        // If the guest data changed nothing, the server copy is kept as it is and no write is
        // sent. Otherwise the guest data is cleared only once the merged state is saved; a failed
        // save keeps it on this device.
        if (state == merged) {
            clearGuestState()
            return
        }
        if (pushServerState()) clearGuestState()
    }

    private suspend fun checkUpdate() {
        // A failed call or a null result leaves any existing prompt as it is.
        val info = runCatching { api.appVersion() }.getOrNull() ?: return
        applyVersionInfo(info)
    }

    internal fun applyVersionInfo(info: AppVersionInfo) {
        val url = info.url ?: "https://downloads.example"
        val minBuild = info.minBuild ?: 0
        // 50900：当前安装包的构建号
        if (50900 < minBuild) {
            update = UpdatePrompt(
                note = info.note ?: getTr("请更新到最新版本后继续使用。"),
                url = url, force = true,
                build = info.latestBuild ?: 0,
            )
            return
        }
        // Example: latestBuild 51000 with a stored skipped build of 51000 shows nothing, while
        // 51100 shows an optional prompt.
        if (50900 < (info.latestBuild ?: 0)) {
            val skipped = prefs.getInt("bb.update.skippedBuild", -1)
            if (info.latestBuild != skipped) {
                update = UpdatePrompt(
                    note = info.note ?: getTr("发现新版本，建议更新以获得更好体验。"),
                    url = url, force = false,
                    build = info.latestBuild ?: 0,
                )
            }
        }
    }

    suspend fun register(
        identifier: String,
        password: String,
        nickname: String,
        code: String,
        ageGroup: String,
    ): Boolean {
        return try {
            // An invalid ageGroup throws inside the try, so it is reported through errorMessage
            // like an API failure.
            require(ageGroup == "14+" || ageGroup == "u14-guardian")
            feedback.clearForAccountChange()
            val u = api.register(identifier, password, nickname, ageGroup, code)
            // This runs before user is set and handles its own errors, so in the shown code only
            // the register call or require can reach the catch.
            adoptServerState()
            feedback.setOwner(u.id)
            user = u
            phase = Phase.APP
            true
        } catch (e: Exception) {
            // Restores the inbox owner cleared above to whoever was signed in before.
            feedback.setOwner(user?.id)
            errorMessage = bbApiMessage(e) ?: getTr("注册失败，请重试")
            false
        }
    }

    suspend fun sendCode(identifier: String, purpose: String): SendCodeResult? {
        return try {
            // Null means failure, and the reason is left in errorMessage.
            api.sendCode(identifier, purpose)
        } catch (e: Exception) {
            errorMessage = bbApiMessage(e) ?: getTr("验证码发送失败")
            null
        }
    }

    suspend fun resetPassword(identifier: String, code: String, password: String): Boolean {
        return try {
            feedback.clearForAccountChange()
            val u = api.resetPassword(identifier, code, password)
            // A successful reset signs the user in, following the same steps as login.
            adoptServerState()
            feedback.setOwner(u.id)
            user = u
            phase = Phase.APP
            true
        } catch (e: Exception) {
            feedback.setOwner(user?.id)
            errorMessage = bbApiMessage(e) ?: getTr("重置失败，请重试")
            false
        }
    }

    suspend fun login(identifier: String, password: String): Boolean {
        return try {
            feedback.clearForAccountChange()
            val u = api.login(identifier, password)
            adoptServerState()
            feedback.setOwner(u.id)
            user = u
            phase = Phase.APP
            true
        } catch (e: Exception) {
            feedback.setOwner(user?.id)
            errorMessage = bbApiMessage(e) ?: getTr("登录失败，请重试")
            false
        }
    }

    /**
     * Phase is not changed, so the app stays in APP and shows the stored guest state.
     */
    suspend fun logout() {
        // api.logout 失败也照样切回本地访客状态
        feedback.clearForAccountChange()
        runCatching { api.logout() }
        feedback.setOwner(null)
        user = null
        state = loadGuestState()
    }

    suspend fun deleteAccount(password: String): Boolean {
        return try {
            feedback.clearForAccountChange()
            api.deleteAccount(password)
            feedback.setOwner(null)
            user = null
            // The user is signed out locally only after the server confirms the deletion.
            state = loadGuestState()
            true
        } catch (e: Exception) {
            feedback.setOwner(user?.id)
            errorMessage = bbApiMessage(e) ?: getTr("删除失败，请重试")
            false
        }
    }

    fun addCustomCategory(name: String, icon: String): String {
        state = CustomCategories.add(state, name, icon)
        save()
        // Returns the name of the last customCats entry after the add.
        return state.customCats.last().name
    }

    fun renameCustomCategory(old: String, name: String, icon: String): String {
        state = CustomCategories.rename(state, old, name, icon)
        save()
        // The returned name is normalized separately from the state update.
        return CustomCategories.normalize(name)
    }

    fun deleteCustomCategory(name: String) {
        state = CustomCategories.delete(state, name)
        save()
    }

    /** 记一笔。reflect 可带，之后也可用 setReflect 补。 */
    suspend fun addTransaction(amount: Double, cat: String, note: String, kind: String, reflect: Reflect? = null): String {
        val tx = Transaction(
            id = newTxId(), kind = kind, cat = cat,
            note = note.ifEmpty { catZh(cat) },
            amount = amount, ts = nowTs(), reflect = reflect,
        )
        // Prepended, so the list stays newest first. An empty note becomes catZh(cat).
        state = state.copy(transactions = listOf(tx) + state.transactions)
        save()
        return tx.id
    }

    fun setReflect(id: String, reflect: Reflect) {
        // An unknown id leaves the list unchanged, but save() still runs.
        state = state.copy(transactions = state.transactions.map {
            if (it.id == id) it.copy(reflect = reflect) else it
        })
        save()
    }

    suspend fun deleteTransaction(id: String) {
        state = state.copy(transactions = state.transactions.filterNot { it.id == id })
        save()
    }

    fun markGameComplete(id: String) {
        // A duplicate completion returns before saving.
        if (id in state.gameProgress) return
        state = state.copy(gameProgress = state.gameProgress + id)
        save()
    }

    fun setLessonDone(id: String, done: Boolean) {
        val cur = state.lessonProgress
        val next = if (done) {
            // Adding is idempotent, and removing drops every copy of the id.
            if (id in cur) cur else cur + id
        } else {
            cur.filterNot { it == id }
        }
        state = state.copy(lessonProgress = next)
        save()
    }

    /** 某个故事是否已完成。 */
    fun isGameDone(id: String): Boolean = id in state.gameProgress

    fun isLessonDone(id: String): Boolean = id in state.lessonProgress

    // ---------- profile ----------
    val displayName: String get() {
        val profile = state.extras["userProfile"] as? JsonObject
        // Fallback order: a non-empty profile name in extras, then the account nickname, then the
        // default.
        return (profile?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?: user?.nickname
            ?: "同学"
    }
    fun updateNickname(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        // The user is changed only in memory here. The persisted copy is the userProfile entry in
        // extras, which save() carries.
        user = user?.copy(nickname = n)
        // Other keys of the existing profile object are kept, and only name is replaced.
        val prev = (state.extras["userProfile"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        prev["name"] = JsonPrimitive(n)
        state = state.copy(extras = JsonObject(state.extras.toMutableMap().apply { put("userProfile", JsonObject(prev)) }))
        save()
    }
    fun resetData() {
        // Custom categories and extras survive the reset.
        state = state.copy(transactions = emptyList(), gameProgress = emptyList(), lessonProgress = emptyList(), challenges = emptyList())
        save()
    }
    fun exportJson(): String =
        runCatching { bbJson.encodeToString(JsonObject.serializer(), StateCodec.encode(state)) }.getOrDefault("{}")

    // ---------- challenges ----------
    fun getActiveChallenges(): List<ChallengeInstance> = state.challenges.filter { it.status == "active" }
    fun getCompletedChallenges(): List<ChallengeInstance> = state.challenges.filter { it.status == "done" }
    fun getRecommendedDefs(): List<ChallengeDef> {
        // Defs whose challenges were abandoned still count as started, so they are not recommended
        // again.
        val started = state.challenges.map { it.defId }.toSet()
        return Content.challengeDefs.filter { it.id !in started }
    }
    val activeChallengeCount: Int get() = getActiveChallenges().size
    fun challengeCheckedToday(inst: ChallengeInstance): Boolean = todayKey() in inst.checkDays
    fun startChallenge(defId: String) {
        // Only an abandoned instance lets the same def start again, and it is added as a new
        // instance.
        if (state.challenges.any { it.defId == defId && it.status != "abandoned" }) return
        val inst = ChallengeInstance(id = newChallengeId(), defId = defId, status = "active", startDay = todayKey(), checkDays = emptyList())
        state = state.copy(challenges = state.challenges + inst)
        save()
    }
    fun checkInChallenge(instId: String) {
        val today = todayKey()
        state = state.copy(challenges = state.challenges.map { c ->
            if (c.id != instId || c.status != "active" || today in c.checkDays) return@map c
            val checkDays = c.checkDays + today
            val def = Content.challengeDef(c.defId)
            // Example: a 7-day def becomes done on the seventh distinct check-in day. An unknown
            // def counts as 1 day, so the first check-in finishes it.
            val done = checkDays.size >= (def?.days ?: 1)
            c.copy(checkDays = checkDays, status = if (done) "done" else c.status)
        })
        save()
    }

    // ---------- milestones ----------
    val storiesCompleted: Int get() = state.gameProgress.size
    val lessonsCompleted: Int get() = state.lessonProgress.size
    /**
     * Only codex entries tied to a completed story count.
     */
    val codexUnlocked: Int get() = Content.codex.count { it.story != null && it.story in state.gameProgress }
    val outCount: Int get() = state.transactions.count { it.kind == "out" }
    val recordDays: Int get() =
        state.transactions.map { parseTs(it.ts).toLocalDate() }.toSet().size
    val monthOut: Double get() =
        state.transactions.filter { it.kind == "out" && isSameMonth(it.ts) }.sumOf { it.amount }
    fun getTodayOut(): Double =
        state.transactions.filter { it.kind == "out" && isToday(it.ts) }.sumOf { it.amount }
    fun getMonthIn(): Double =
        state.transactions.filter { it.kind == "in" && isSameMonth(it.ts) }.sumOf { it.amount }
    val monthNet: Double get() = getMonthIn() - monthOut
    fun getTotalNet(): Double =
        state.transactions.sumOf { if (it.kind == "in") it.amount else -it.amount }

    // ---------- AI / feedback ----------
    suspend fun aiChat(message: String): String = api.aiChat(message)
    /** aiChat that never throws: no connection gives the buddy's own line, other API errors their message. */
    suspend fun aiReply(message: String): String = try {
        aiChat(message)
    } catch (e: ApiError) {
        // A NETWORK code gets the buddy's own line, and other API errors are localized through
        // L10n.apiMessage.
        if (e.code == "NETWORK") getTr("哎呀，我这会儿没连上网 😅 把刚才的问题再发一次试试？") else L10n.apiMessage(e.code, e.message)
    }
    private fun ensureFeedbackKey(): String {
        val existing = currentFeedbackKey()
        // A stored key that fails FeedbackKey.isValid counts as absent and is replaced.
        if (existing != null) return existing
        val created = FeedbackKey.generate()
        feedbackPrefs.edit().putString("feedbackKey", created).apply()
        return created
    }
    suspend fun sendFeedback(message: String, diagnostics: String, images: List<String>) {
        val key = ensureFeedbackKey()
        // The key is sent only for guests. Send errors reach the caller, and the refresh runs only
        // after a successful send.
        api.sendFeedback(message, diagnostics, images, if (isGuest) key else null)
        feedback.refresh(force = true)
    }
    /**
     * Fire-and-forget: the read mark runs in viewModelScope and the caller does not wait for it.
     */
    fun markFeedbackRead(id: Int) { viewModelScope.launch { feedback.markRead(id) } }
    private fun currentFeedbackKey(): String? =
        feedbackPrefs.getString("feedbackKey", null)?.takeIf(FeedbackKey::isValid)

    /** 调试：直接进 App（不走网络） */
    fun debugEnter() {
        // The inbox owner and serverStateLoaded are not touched here.
        user = User(id = 0, identifier = "debug", nickname = "调试同学")
        state = AppState()
        phase = Phase.APP
    }

    private fun save() {
        // Guests save synchronously to preferences.
        if (user == null) {
            saveGuestState()
            return
        }
        viewModelScope.launch {
            // The merge happens at most once per loaded session. If the fetch fails, this save is
            // dropped without pushing, and the next save() tries again.
            if (!serverStateLoaded) {
                val merged = fetchServerState() ?: return@launch
                serverStateLoaded = true
                state = mergeStateBeforeSave(state, merged)
            }
            // Pushes state as it is when the coroutine runs, so overlapping saves each send the
            // latest copy.
            pushServerState()
        }
    }
}
