/*
 * Exercises the moment feed of MainViewModel: loading the first page, paging until no moments are
 * left, and a user comment sent twice with the same key. moment inserts a moment by amiya at the
 * given time and returns its id. The view model is built from the Koin graph.
 */
package com.obbevia.privatechat.viewmodel

import android.os.Looper
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.Moment
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The feed's paging and the user's comment submission. */
@RunWith(RobolectricTestRunner::class)
class MomentFeedTest {
    private val koin = GlobalContext.get()
    private val repo = koin.get<ChatRepository>()
    private val vm = MainViewModel(RuntimeEnvironment.getApplication(), repo, koin.get(), koin.get(), koin.get(), koin.get(), false)

    private fun moment(at: Long) = runBlocking {
        repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "动态$at", createdAt = at))
    }

    @Test
    fun pagingStopsWhenNoMoreMomentsCome() = runBlocking {
        // Two moments share a time: the cursor's id keeps either from being skipped or repeated.
        (1L..24L).forEach { moment(it) }
        moment(1L)
        InitialMomentsLoader(vm).run()
        // 25 moments in all: the first page holds 20 and reports that more remain.
        assertEquals(20, vm.moments.value.size)
        assertTrue(vm.hasMoreMoments.value)
        vm.loadMoreMoments()
        // The next page adds the remaining 5, and no id appears twice.
        assertEquals(25, vm.moments.value.map { it.id }.distinct().size)
        assertFalse(vm.hasMoreMoments.value)
        // A further call at the end changes nothing and sets no error.
        vm.loadMoreMoments()
        assertEquals(25, vm.moments.value.size)
        assertFalse(vm.hasMoreMoments.value)
        assertEquals("", vm.momentLoadError.value)
    }

    @Test
    fun aCommentSubmittedTwiceWithOneKeyIsSavedOnce() {
        val momentId = moment(System.currentTimeMillis())
        val results = mutableListOf<Boolean>()
        // A double tap: the second submission comes before the main thread has run the first.
        thread { repeat(2) { vm.commentOnMoment(momentId, 0L, "", "一起去散步吧", "key-1") { results += it } } }.join()
        // Runs the main looper until the callback has delivered a result.
        while (results.isEmpty()) shadowOf(Looper.getMainLooper()).idle()
        val saved = runBlocking { repo.getComments(momentId).first() }.filter { it.operatorId == "user" }
        // The two calls with key "key-1" produce one result, true.
        assertEquals(listOf(true), results)
        assertEquals(listOf("一起去散步吧"), saved.map { it.content })
        // The user's own comment is saved already marked as read.
        assertTrue(saved.single().isRead)
    }
}
