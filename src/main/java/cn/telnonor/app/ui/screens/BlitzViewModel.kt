/*
 * Drives one blitz round through its phases, timing each stage in a coroutine that polls elapsed
 * real time every 50ms. startLobby counts down and then calls readQuestion in the same coroutine;
 * answer submits to the round and stops the timer; next, summary and replay move on from later
 * phases. A single job field holds the running timer, and each entry point cancels or replaces it.
 */
package cn.telnonor.app.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.telnonor.app.data.BlitzMode
import cn.telnonor.app.data.BlitzRepository
import cn.telnonor.app.data.BlitzRound
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * 回合状态机 ViewModel。
 *
 * lobby(2.4s) → reading(停留 2.2s) →
 * answer(限时) → reveal → next → … → podium → summary。倒计时由协程以 50ms 步进推进，
 * 作答进入 REVEAL 时取消计时。
 */
class BlitzViewModel(
    private val mode: BlitzMode,
    private val packId: String?,
    private val repo: BlitzRepository,
) : ViewModel() {

    var round by mutableStateOf(BlitzRound(mode, packId, repo.progress)); private set
    var phase by mutableStateOf(BlitzPhase.LOBBY); private set
    var remaining by mutableDoubleStateOf(2.4); private set
    var slider by mutableDoubleStateOf(0.0); private set

    /** 答题剩余 1–5 秒时每过一秒递增一次，供视图触发触觉反馈。 */
    var hapticTick by mutableIntStateOf(0); private set

    /**
     * The only running timer coroutine; it covers lobby, reading and answer timing.
     */
    private var job: Job? = null
    /**
     * Set when ANSWER begins; used for both the countdown and the elapsed time that is submitted.
     */
    private var answerStart = 0L

    init { startLobby() }

    /** 开场序列：lobby 倒计时 2.4s（约 50ms 步进）后进入 reading。 */
    private fun startLobby() {
        job?.cancel()
        phase = BlitzPhase.LOBBY; remaining = 2.4
        job = viewModelScope.launch {
            val start = SystemClock.elapsedRealtime()
            while (remaining > 0) {
                delay(50)
                // Time is recomputed from the start timestamp rather than subtracted per tick, so
                // delay drift does not build up; clamping at 0 ends the loop.
                remaining = (2.4 - (SystemClock.elapsedRealtime() - start) / 1000.0).coerceAtLeast(0.0)
            }
            readQuestion()
        }
    }

    /**
     * 进入 reading，滑块置于区间中点，停留 2.2s 后开始限时作答；
     * 时间耗尽时自动以空答案作答。
     */
    private suspend fun readQuestion() {
        phase = BlitzPhase.READING
        val q = round.current
        // Missing bounds count as 0, so min 10 and max 30 give 20, which updateSlider then snaps
        // to the step grid.
        updateSlider(((q.min ?: 0.0) + (q.max ?: 0.0)) / 2)
        delay(2200)
        remaining = q.limit
        answerStart = SystemClock.elapsedRealtime()
        phase = BlitzPhase.ANSWER
        // Starting at 6 lets the first whole second in 1..5 fire. With a 10s limit, remaining 4.97
        // gives ceil 5 < 6, so it ticks, then once each at 4, 3, 2 and 1.
        var lastTick = 6
        // The loop also ends when a user answer moves phase to REVEAL.
        while (phase == BlitzPhase.ANSWER) {
            remaining = (q.limit - (SystemClock.elapsedRealtime() - answerStart) / 1000.0).coerceAtLeast(0.0)
            val secondsLeft = ceil(remaining).toInt()
            if (secondsLeft in 1..5 && secondsLeft < lastTick) { lastTick = secondsLeft; hapticTick++ }
            // With no arguments, answer submits an empty answer. It cancels this same coroutine,
            // so the loop returns at once.
            if (remaining <= 0) { answer(); return }
            delay(50)
        }
    }

    fun updateSlider(value: Double) {
        val q = round.current
        val min = q.min ?: 0.0
        val step = q.step ?: 1.0
        // Rounds to the nearest step. With min 0, step 5 and value 12.6: 2.52 rounds to 3, giving
        // 15. The result is clamped to max, which is 100 when max is null.
        val steps = Math.rint((value - min) / step)
        slider = (min + steps * step).coerceIn(min, q.max ?: 100.0)
    }

    /**
     * 作答并进入 REVEAL。仅在 ANSWER 阶段有效（phase 已非 answer 即拒收），
     * 计时在此取消。
     */
    fun answer(choice: Int? = null, value: Double? = null) {
        // Rejects a second answer, for example a timeout that lands just after a tap.
        if (phase != BlitzPhase.ANSWER) return
        val elapsed = (SystemClock.elapsedRealtime() - answerStart) / 1000.0
        round.submit(choice, value, elapsed)
        phase = BlitzPhase.REVEAL
        job?.cancel()
    }

    /** REVEAL → 下一题（reading）或 podium。 */
    fun next() {
        if (phase != BlitzPhase.REVEAL) return
        if (round.next()) {
            job = viewModelScope.launch { readQuestion() }
        } else {
            phase = BlitzPhase.PODIUM
        }
    }

    /** PODIUM → SUMMARY。 */
    fun summary() {
        if (phase == BlitzPhase.PODIUM) phase = BlitzPhase.SUMMARY
    }

    /** 再玩一轮：以同 mode+pack 新建回合，重置触觉计数并回到 lobby。 */
    fun replay() {
        job?.cancel()
        // Builds a fresh round from the current repo.progress.
        round = BlitzRound(mode, packId, repo.progress)
        hapticTick = 0
        startLobby()
    }
}
