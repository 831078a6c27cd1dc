package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.insertComment
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentReplyTask
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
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

/** B4: the operator's reply to a user's moment comment, stored through its reply turn. */
@RunWith(RobolectricTestRunner::class)
class MomentReplyTaskTest {
    private val koin = GlobalContext.get()
    private val repo = koin.get<ChatRepository>()
    private val settings = koin.get<SettingsRepository>()
    private val vm = MainViewModel(RuntimeEnvironment.getApplication(), repo, settings, koin.get(), koin.get(), koin.get(), false)

    /** A moment by Amiya, the user's comment on it and Amiya's pending reply turn. */
    private fun commentAwaitingReply(chatUrl: String) = runBlocking {
        settings.putString("provider", "custom")
        settings.putString("custom_url", chatUrl)
        settings.putString("api_key", "key")
        repo.insertPresetOperators()
        val momentId = repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "今天晴"))
        val commentId = repo.moments.insertComment(MomentComment(momentId = momentId, operatorId = "user", operatorName = "博士", content = "出去走走吧"))
        // The task names the user's comment both as the one replied to and as the source comment;
        // true is passed to momentReplyTurn as it stands.
        val turn = momentReplyTurn(MomentReplyTask(momentId, "amiya", "阿米娅", "出去走走吧", commentId, "博士", sourceCommentId = commentId), true)
        // The turn is stored through insertReplyIntents as a one-item list.
        repo.moments.insertReplyIntents(listOf(turn))
        Triple(momentId, commentId, turn.id)
    }

    @Test
    fun theOperatorRepliesToTheCommentOnce() = ChatApiStandIn().use { standIn ->
        val (momentId, commentId, turnId) = commentAwaitingReply(standIn.chatUrl)
        runBlocking {
            assertTrue(vm.executeMomentReplyTask(turnId))
            val reply = repo.getComments(momentId).first().last()
            assertEquals(listOf("amiya", "收到：出去走走吧", commentId, "博士"), listOf(reply.operatorId, reply.content, reply.parentCommentId, reply.replyToName))
            assertEquals("succeeded", repo.replyTurns.get(turnId)?.status)

            // Running the succeeded turn again returns true and adds no third comment.
            assertTrue(vm.executeMomentReplyTask(turnId))
            assertEquals(2, repo.getComments(momentId).first().size)
        }
    }

    @Test
    fun aFailedReplyLeavesTheTurnPendingForARetry() {
        val url = ChatApiStandIn().use { it.chatUrl }
        val (momentId, _, turnId) = commentAwaitingReply(url)
        runBlocking {
            assertFalse(vm.executeMomentReplyTask(turnId))
            // The failure counts one attempt and puts the turn back to pending; only the user's
            // comment exists.
            assertEquals("pending" to 1, repo.replyTurns.get(turnId)!!.let { it.status to it.attemptCount })
            assertEquals(1, repo.getComments(momentId).first().size)
        }
    }
}
