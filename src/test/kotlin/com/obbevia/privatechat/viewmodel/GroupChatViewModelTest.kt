/*
 * Checks the group side of MainViewModel. The tests cover a pending group turn answered by each
 * unmuted member, a turn leased elsewhere and a failed one, the group summary written by context
 * maintenance, and automatic rounds queued through WorkManager together with their claims. The
 * repository and settings come from the Koin graph already started for the tests. setUp inserts
 * the preset operators and the three-member group "group_t". send stores a user message with its
 * pending turn "t<id>", and the tests then call runReplyTurn, runContextMaintenance or
 * runAutoChatRound on groupChatViewModel and read back messages, turns and settings.
 */
package com.obbevia.privatechat.viewmodel

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obbevia.privatechat.automation.GroupAutoChatScheduler
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.GroupMsgResult
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.useChatModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupChatViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the Koin graph is looked up only when a lazy property below is first used, not
     * when the test object is built.
     */
    private val koin get() = GlobalContext.get()
    private val repo by lazy { koin.get<ChatRepository>() }
    private val settings by lazy { koin.get<SettingsRepository>() }
    /** Built as the workers build it. */
    private val vm by lazy { MainViewModel(app, repo, settings, koin.get(), koin.get(), koin.get(), false) }
    /**
     * Members and muted members are comma-separated operator ids; exusiai is both a member and
     * muted.
     */
    private val group = ChatSession("group_t", "group_t", "测试群", members = "amiya,kaltsit,exusiai", mutedMembers = "exusiai")

    @Before
    fun setUp() = runBlocking {
        // The operators go in first, so member ids such as kaltsit resolve to the names the
        // replies carry (凯尔希).
        repo.insertPresetOperators()
        repo.insertSession(group)
    }

    /** The user's message and its pending turn, stored together as the group screen stores them. */
    private suspend fun send(id: Long, text: String) {
        // One current time fills the turn's time fields. The turn id is "t" plus the message id,
        // so send(1, …) creates "t1".
        val now = System.currentTimeMillis()
        repo.sendMessageAndCreateReplyTurn(
            group.id, ChatMessage(id, group.id, senderName = "我", content = text, isMe = true),
            ReplyTurn("t$id", group.id, "group", "manual", id, "", "online", "pending", 0, now, "", 0L, null, "", now, now, 0L)
        )
    }

    @Test
    fun aPendingGroupTurnGetsTheMembersRepliesAndCompletes() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            send(1, "今晚一起吃火锅吗")
            assertTrue(vm.groupChatViewModel.runReplyTurn("t1"))
            assertEquals("succeeded", repo.replyTurns.get("t1")?.status)
            val reply = repo.getMessagesSync(group.id).last()
            assertEquals("ai_json", reply.type)
            // The stored reply is a single ai_json message whose content is the list of member
            // results.
            val replies = Json.decodeFromString(ListSerializer(GroupMsgResult.serializer()), reply.content)
            // The muted member stays silent.
            assertEquals(listOf("阿米娅" to "amiya", "凯尔希" to "kaltsit"), replies.map { it.speaker to it.speakerId })
            assertEquals(listOf("收到：今晚一起吃火锅吗", "收到：今晚一起吃火锅吗"), replies.map { it.message })
            // The session's last message joins the entries as "name：message" separated by spaces,
            // cut to 50 characters.
            assertEquals("阿米娅：收到：今晚一起吃火锅吗 凯尔希：收到：今晚一起吃火锅吗".take(50), repo.getSession(group.id)?.lastMessage)
            assertEquals("amiya:平静\nkaltsit:平静", settings.getGroupTurnState(group.id)?.memberEmotions)
            // A completed turn is not answered twice.
            assertTrue(vm.groupChatViewModel.runReplyTurn("t1"))
            // Still only the user's message and one reply after the second run.
            assertEquals(2, repo.getMessagesSync(group.id).size)
        }
    }

    @Test
    fun aTurnLeasedElsewhereStoresNothingAndAFailedReplyWaitsForARetry() = runBlocking {
        send(1, "在吗")
        send(2, "有人吗")
        val now = System.currentTimeMillis()
        // Owner "other" holds t1 with a lease one minute ahead. The view model's run then returns
        // true and stores nothing for that turn.
        assertTrue(repo.replyTurns.claim("t1", "other", now + 60_000, now))
        assertTrue(vm.groupChatViewModel.runReplyTurn("t1"))
        // No chat model is set up: the reply fails and the turn is pending again.
        assertFalse(vm.groupChatViewModel.runReplyTurn("t2"))
        assertEquals("pending", repo.replyTurns.get("t2")?.status)
        // Only the two user messages, ids 1 and 2: neither turn added a reply.
        assertEquals(listOf(1L, 2L), repo.getMessagesSync(group.id).map { it.id })
    }

    @Test
    fun contextMaintenanceWritesTheGroupSummary() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            repo.sendMessage(group.id, ChatMessage(1, group.id, senderName = "我", content = "今晚吃火锅", isMe = true))
            // The operator's reply is stored as ai_json content, a JSON list of speaker and
            // message. It shows up in the summary prompt as the line "阿米娅：好呀".
            repo.sendMessage(group.id, ChatMessage(2, group.id, senderName = group.operatorName, content = """[{"speaker":"阿米娅","message":"好呀"}]""", type = "ai_json"))
            // The rebuild flag is set before maintenance, and the run is expected to clear it.
            settings.putBoolean("context_rebuild_pending_${group.id}", true)
            assertTrue(vm.groupChatViewModel.runContextMaintenance(group))
            // The stand-in echoes the prompt, which carries the new messages line by line.
            val summary = repo.getShortTermMemory(group.id)!!.content
            // The user's line carries the name 博士, not the stored sender name 我.
            assertTrue(summary, summary.startsWith("收到：") && "博士：今晚吃火锅\n阿米娅：好呀" in summary)
            // The cursor moves to 2, the id of the last message summarised.
            assertEquals(2L, settings.getSummaryCursor(group.id))
            assertFalse(settings.getBoolean("context_rebuild_pending_${group.id}"))
        }
    }

    @Test
    fun anAutomaticRoundIsScheduledAndAStaleClaimIsReleasedWithoutANewRound() = runBlocking {
        // With auto chat enabled for the group, refreshAutoGroupChats stores a plan and queues a
        // unique round named "group-auto-chat-" plus the group id.
        settings.putBoolean("group_auto_chat_enabled_${group.id}", true)
        vm.refreshAutoGroupChats()
        fun rounds() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("group-auto-chat-${group.id}").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), rounds().map { it.state })
        val plan = settings.getGroupAutoChatPlan(group.id)!!
        // The claim is the stored plan moved to round 1; claim accepts it while the group's
        // revision setting is unchanged.
        val claimed = plan.copy(round = 1)
        assertTrue(GroupAutoChatScheduler.claim(settings, group.id, claimed))
        // The round fails (no chat model): the claim goes back one round and the round is queued again.
        assertFalse(vm.groupChatViewModel.runAutoChatRound(group, claimed))
        assertEquals(plan, settings.getGroupAutoChatPlan(group.id))
        // Two entries now: the first round and the one queued again after the failure.
        assertEquals(2, rounds().size)
        // Once the group's settings change, the claim is stale: released, and no round is queued.
        settings.putLong("group_auto_chat_revision_${group.id}", 1)
        assertFalse(GroupAutoChatScheduler.claim(settings, group.id, claimed))
        assertFalse(vm.groupChatViewModel.runAutoChatRound(group, claimed))
        // The plan is still the one from before the claim, and no third entry has been queued.
        assertEquals(plan, settings.getGroupAutoChatPlan(group.id))
        assertEquals(2, rounds().size)
    }
}
