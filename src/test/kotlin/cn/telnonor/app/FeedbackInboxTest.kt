/*
 * Checks FeedbackInbox's fetch, refresh, read and send rules against a service the test drives by
 * hand. Everything runs inside runTest, where advanceUntilIdle runs the inbox's coroutines until
 * nothing is left to do. Each fetch takes the next queued deferred reply and waits on it, so a
 * test decides when and in what order responses land; an empty queue answers with no threads. The
 * clock is a lambda passed in, so the refresh window can be tested without real waiting.
 */
package cn.telnonor.app

import cn.telnonor.app.data.ApiError
import cn.telnonor.app.data.FeedbackInbox
import cn.telnonor.app.data.FeedbackKey
import cn.telnonor.app.data.FeedbackService
import cn.telnonor.app.data.FeedbackThread
import cn.telnonor.app.data.FeedbackThreadsResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** FeedbackInbox's rules with a hand-driven service. */
@OptIn(ExperimentalCoroutinesApi::class)
class FeedbackInboxTest {
    /**
     * Builds a thread with the given id and unread count; every other field is fixed.
     */
    private fun thread(id: Int, unread: Int = 0) =
        FeedbackThread(id, "m$id", 0, "replied", 0.0, 0.0, unread, emptyList())

    private class Service : FeedbackService {
        // One deferred per expected fetch, consumed front to back.
        val replies = ArrayDeque<CompletableDeferred<FeedbackThreadsResponse>>()
        var fetches = 0
        var readFails = false
        var sent = 0
        override suspend fun feedbackThreads(clientKey: String?): FeedbackThreadsResponse {
            fetches++
            return replies.removeFirstOrNull()?.await() ?: FeedbackThreadsResponse(emptyList(), 0)
        }
        override suspend fun sendFeedbackReply(id: Int, message: String, clientKey: String?): FeedbackThread {
            sent++
            return FeedbackThread(id, "m", 0, "open", 0.0, 0.0, 0, emptyList())
        }
        override suspend fun markFeedbackRead(id: Int, clientKey: String?) {
            // Fails with a network ApiError while the flag is set, so the rollback path can be
            // checked.
            if (readFails) throw ApiError("NETWORK", "x")
        }
    }

    /**
     * The inbox runs on the test's own scope, and its client-key provider always returns null.
     */
    private fun TestScope.inbox(service: Service, now: () -> Long = { 0L }) =
        FeedbackInbox(this, service, { null }, now)

    @Test fun staleResultsAfterAccountChangeAreDropped() = runTest {
        val service = Service()
        val first = CompletableDeferred<FeedbackThreadsResponse>()
        val second = CompletableDeferred<FeedbackThreadsResponse>()
        service.replies += first; service.replies += second
        val inbox = inbox(service)
        // The first fetch is still waiting when the owner changes, so its reply arrives only after
        // owner 2 is set.
        inbox.setOwner(1); advanceUntilIdle()
        inbox.setOwner(2); advanceUntilIdle()
        first.complete(FeedbackThreadsResponse(listOf(thread(1, 3)), 3)); advanceUntilIdle()
        assertEquals(emptyList<FeedbackThread>(), inbox.threads.value)
        second.complete(FeedbackThreadsResponse(listOf(thread(2, 1)), 1)); advanceUntilIdle()
        assertEquals(listOf(2), inbox.threads.value.map { it.id })
        // Unread comes from the response's total, here 1.
        assertEquals(1, inbox.unread.value)
    }

    @Test fun a404MarksTheInboxUnavailable() = runTest {
        val service = Service()
        service.replies += CompletableDeferred<FeedbackThreadsResponse>().apply {
            // A failed fetch with code HTTP_404 marks the inbox unavailable.
            completeExceptionally(ApiError("HTTP_404", "接口不存在"))
        }
        val inbox = inbox(service)
        inbox.setOwner(1); advanceUntilIdle()
        assertTrue(inbox.unavailable.value)
    }

    @Test fun refreshWithinTenMinutesIsSkippedUnlessForced() = runTest {
        val service = Service()
        var now = 0L
        val inbox = inbox(service) { now }
        inbox.setOwner(1); advanceUntilIdle()
        // 9 minutes after the first fetch is still inside the window, so no fetch goes out.
        now = 9 * 60_000L; inbox.refresh(); advanceUntilIdle()
        assertEquals(1, service.fetches)
        inbox.refresh(force = true); advanceUntilIdle()
        assertEquals(2, service.fetches)
        // Now at 19 minutes: the window counts from the forced fetch at 9 minutes, and a refresh
        // exactly 10 minutes later does fetch.
        now += 10 * 60_000L; inbox.refresh(); advanceUntilIdle()
        assertEquals(3, service.fetches)
    }

    @Test fun failedMarkReadIsRolledBack() = runTest {
        val service = Service()
        service.replies += CompletableDeferred(FeedbackThreadsResponse(listOf(thread(1, 2), thread(2, 1)), 3))
        val inbox = inbox(service)
        inbox.setOwner(1); advanceUntilIdle()
        service.readFails = true
        // After the failed call, unread is back at 3, the sum of the two threads' 2 and 1.
        inbox.markRead(1)
        assertEquals(3, inbox.unread.value)
        service.readFails = false
        // This time the call succeeds, leaving 3 − 2 = 1.
        inbox.markRead(1)
        assertEquals(1, inbox.unread.value)
    }

    @Test fun followUpsOver1000CharactersAreRefused() = runTest {
        val service = Service()
        val inbox = inbox(service)
        inbox.setOwner(1); advanceUntilIdle()
        // 1001 characters are refused with an IllegalArgumentException before the service is ever
        // called.
        assertTrue(runCatching { inbox.sendFollowUp("字".repeat(1001), 1) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(0, service.sent)
        // Counted in code points: 1000 emoji (2000 chars) still go.
        inbox.sendFollowUp("😀".repeat(1000), 1)
        assertEquals(1, service.sent)
    }

    @Test fun feedbackKey() {
        val key = FeedbackKey.generate()
        // A fresh key passes, while upper-casing it, null or dropping one character fails, so
        // validity depends on both case and length.
        assertTrue(FeedbackKey.isValid(key))
        assertFalse(FeedbackKey.isValid(key.uppercase()))
        assertFalse(FeedbackKey.isValid(null))
        assertFalse(FeedbackKey.isValid(key.drop(1)))
    }
}
