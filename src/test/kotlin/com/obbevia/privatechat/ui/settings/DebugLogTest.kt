/*
 * Tests the debug log page under Robolectric, launching MainActivity by hand behind an empty
 * compose rule. openLogPage turns off the startup screen, clears DebugLogger, launches the app and
 * waits for the startup role-recovery entry before going to 设置 → 调试日志. waitFor idles the main
 * looper on each poll, because startup work resumes there. runCheck starts the problem checker
 * from the page and returns each stage's status once progress reports a finish time. The tests
 * cover log filtering by category, a clean full check, and a session whose operator is missing.
 */
package com.obbevia.privatechat.ui.settings

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.util.ProblemChecker
import com.obbevia.privatechat.util.ProblemStageStatus
import com.obbevia.privatechat.viewmodel.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The debug log page opened from 设置: the operation log's filters and the problem checker. */
@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val koin get() = GlobalContext.get()
    private val repository get() = koin.get<ChatRepository>()

    /** The startup tasks resume on the main looper, so it is run while waiting. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(60_000) {
        // Without idling the main looper here, the work waited on would not advance during the
        // wait.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Home → 设置 → 调试日志, once the startup tasks have finished their repairs. */
    private fun openLogPage(): ActivityScenario<MainActivity> {
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        // Cleared before launch, so the wait only sees entries from this launch.
        DebugLogger.clear()
        return ActivityScenario.launch(MainActivity::class.java).also {
            waitFor { DebugLogger.entries.value.any { it.tag == "Startup/RoleRecovery" } }
            rule.onNodeWithText("设置").performClick()
            rule.onNodeWithText("调试日志").performScrollTo().performClick()
        }
    }

    private fun runCheck(): Map<String, ProblemStageStatus> {
        rule.onNodeWithText("问题检查").performClick()
        rule.onNodeWithText("开始检查").performClick()
        // finishedAt stays 0 until the check has run to its end.
        waitFor { ProblemChecker.progress().finishedAt > 0 }
        // Maps each stage key to its status, dropping the details.
        return ProblemChecker.progress().stages.mapValues { it.value.status }
    }

    @Test
    fun aChatsEntriesAreListedUnderChatAndNotUnderSupport(): Unit = ChatApiStandIn().use { standIn ->
        koin.get<SettingsRepository>().useChatModel(standIn.chatUrl)
        openLogPage().use {
            runBlocking {
                val session = repository.getOrCreateSession("amiya", "阿米娅", "")
                val message = ChatMessage(id = repository.getNextMessageId(), sessionId = session.id, senderName = "我", content = "在吗", isMe = true)
                val turn = ReplyTurn("t1", session.id, "private", "manual", message.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0)
                // Stores the user's message together with a pending reply turn t1, which
                // runReplyTurn then carries out in this coroutine scope.
                repository.sendMessageAndCreateReplyTurn(session.id, message, turn)
                assertTrue(ChatViewModel(repository, koin.get(), koin.get(), this).runReplyTurn("t1"))
            }
            rule.onNodeWithText("聊天").performClick()
            // The reply's log entry is listed under the 聊天 filter and must be absent under 客服.
            rule.onNodeWithText("私聊 · PrivateChat · online · 成功", substring = true).assertExists()
            rule.onNodeWithText("客服").performClick()
            rule.onNodeWithText("私聊 · PrivateChat · online · 成功", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun theProblemCheckRunsToItsEndOnASoundDatabase(): Unit = ChatApiStandIn().use { standIn ->
        koin.get<SettingsRepository>().useChatModel(standIn.chatUrl)
        openLogPage().use {
            // Keeping only stages that did not succeed and expecting an empty map means every
            // stage succeeded.
            assertEquals(emptyMap<String, ProblemStageStatus>(), runCheck().filterValues { it != ProblemStageStatus.SUCCESS })
            // The summary's success count must equal the number of stage labels.
            rule.onNodeWithText("检查完成：成功 ${ProblemChecker.stageLabels.size}，失败 0，超时 0，未运行 0，放弃 0").assertExists()
        }
    }

    @Test
    fun aSessionWhoseOperatorIsGoneIsReportedAndRecoveredWithoutAChatModel() {
        openLogPage().use {
            // Inserted after startup has finished its repairs, so only the problem check can find
            // the missing operator.
            runBlocking { repository.insertSession(ChatSession("s9", "ghost", "幽灵干员")) }
            val stages = runCheck()
            // session_integrity must be the only failed stage, and its detail must name the
            // session.
            assertEquals(setOf("session_integrity"), stages.filterValues { it == ProblemStageStatus.FAILED }.keys)
            assertTrue(ProblemChecker.progress().stages["session_integrity"]!!.detail.contains("s9"))
            // The recovery stage recreates the missing operator, taking its name from the session.
            assertEquals("补回干员 1 位", ProblemChecker.progress().stages["recover_contacts"]!!.detail)
            assertEquals("幽灵干员", runBlocking { repository.getOperator("ghost") }?.name)
            // No chat model is set: the probes that ask it report so.
            assertEquals(ProblemStageStatus.NOT_RUN to ProblemStageStatus.NOT_RUN, stages["private_ai_probe"] to stages["support_manual"])
            // The summary shows exactly one failure.
            rule.onNodeWithText("，失败 1，", substring = true).assertExists()
        }
    }
}
