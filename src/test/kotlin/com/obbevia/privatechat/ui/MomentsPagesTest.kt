/*
 * Drives the 朋友圈 pages from 发现 in MainActivity, with the chat provider at ChatApiStandIn and no
 * catch-up moments. openFeed stores those settings, launches, waits for startup to initialize
 * permissions, then navigates and waits for a given text. It returns the ActivityScenario so tests
 * can close it with use. The tests check that a comment gets the operator's echoed reply and
 * clears her unread entry. They also check that mentioned operators' reply turns outlast an
 * unreachable model and finish through MomentReplyWorker, and that 立即生成 posts a moment.
 */
package com.obbevia.privatechat.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.automation.MomentReplyWorker
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The moments pages from 发现 → 朋友圈: the feed, a moment's page with the operators' replies, the unread comments. */
@RunWith(RobolectricTestRunner::class)
class MomentsPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo: ChatRepository get() = GlobalContext.get().get()

    /** With the chat model at the stand-in, opens 发现 → 朋友圈 and waits for [shown]. */
    private fun openFeed(standIn: ChatApiStandIn, shown: String): ActivityScenario<MainActivity> {
        // Stored before launch so the startup reads them. With daily_moment_target at 0, the feed
        // holds only what each test inserts.
        GlobalContext.get().get<SettingsRepository>().apply {
            putString("provider", "custom")
            putString("custom_url", standIn.chatUrl)
            putString("api_key", "key")
            // No catch-up moments at the start, whatever the hour.
            putInt("daily_moment_target", 0)
        }
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The startup has stored the preset operators and their moment permissions.
        waitFor { GlobalContext.get().get<SettingsRepository>().getBoolean("permissions_initialized", false) }
        rule.onNodeWithText("发现").performClick()
        // The 发现 list is longer than the screen, so it is scrolled to 朋友圈 before the tap.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("朋友圈"))
        rule.onNodeWithText("朋友圈").performClick()
        waitForText(shown)
        return scenario
    }

    /**
     * Lets the UI settle before each poll and runs checks that may suspend, for up to 20 seconds.
     */
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); runBlocking { check() } }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aCommentGetsTheOperatorsReplyWhichTheUnreadPageOpens(): Unit = ChatApiStandIn().use { standIn ->
        val momentId = runBlocking {
            // Older moments below it make the feed longer than the screen.
            repeat(5) { repo.moments.insertMoment(Moment(operatorId = "kaltsit", operatorName = "凯尔希", content = "旧动态$it", createdAt = System.currentTimeMillis() - 60_000L * (it + 1))) }
            // The block's value, and so momentId, is what this last insert returns. The five older
            // moments sit one to five minutes earlier, so Amiya's is on top.
            repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "今天的罗德岛很安静", createdAt = System.currentTimeMillis()))
        }
        val scenario = openFeed(standIn, "今天的罗德岛很安静")
        // Her name opens her chat.
        rule.onNodeWithText("阿米娅").performClick()
        waitForText("和阿米娅说点什么")
        // Goes back through the dispatcher to the feed, where the moment must show again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("今天的罗德岛很安静")
        rule.onNodeWithText("今天的罗德岛很安静").performClick()
        // The comment hint shows that the moment's own page is open.
        waitForText("评论...")
        rule.onNode(hasSetTextAction()).performTextInput("晚上一起吃饭吗")
        rule.onNodeWithText("发送").performClick()
        // Amiya answers through her reply turn; the stand-in echoes what she was asked.
        waitForText("收到：晚上一起吃饭吗")
        rule.onNodeWithContentDescription("返回").performClick()
        // Leaving the moment page shows the unread banner with its count.
        waitForText("条新消息")
        rule.onNodeWithText("条新消息", substring = true).assertIsDisplayed().performClick()
        // A bystander may answer too: open Amiya's reply.
        val reply = hasText("阿米娅") and hasText("收到：晚上一起吃饭吗")
        waitFor { rule.onAllNodes(reply).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(reply).performClick()
        waitForText("回复阿米娅")
        // Opening the reply marks Amiya's unread comments on the moment as read.
        waitFor { repo.getComments(momentId).first().none { !it.isRead && it.operatorId == "amiya" } }
    }

    @Test
    fun mentionedOperatorsCommentThroughTheirReplyTurnsOnceTheModelIsBack() {
        // The chat model is unreachable when the moment is posted.
        val dead = ChatApiStandIn().apply { close() }
        // The closed server's URL refuses connections, so the first reply attempts fail.
        openFeed(dead, "还没有动态").use {
            rule.onNodeWithContentDescription("发动态").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("今晚甲板上能看到星星")
            // performScrollTo brings each name on screen before it is tapped.
            rule.onNodeWithText("凯尔希").performScrollTo().performClick()
            rule.onNodeWithText("铃兰").performScrollTo().performClick()
            rule.onNodeWithText("发表").performClick()
            waitForText("提到了 @凯尔希 @铃兰")
            val momentId = runBlocking { repo.getMomentsPaged(1, 0) }.single().id
            // Turn ids follow the pattern moment-mention-<moment id>-<operator id>.
            val turns = listOf("kaltsit", "suzuran").map { "moment-mention-$momentId-$it" }
            // Each turn was tried in process, failed, and waits.
            waitFor { turns.all { repo.replyTurns.get(it)?.let { t -> t.status == "pending" && t.attemptCount > 0 } == true } }
            ChatApiStandIn().use { live ->
                GlobalContext.get().get<SettingsRepository>().putString("custom_url", live.chatUrl)
                val workManager = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
                // Enqueues one MomentReplyWorker per turn, with the turn id as input.
                turns.forEach { workManager.enqueue(OneTimeWorkRequestBuilder<MomentReplyWorker>().setInputData(workDataOf("turn" to it)).build()) }
                waitFor {
                    // Each mentioned operator leaves one comment that echoes the moment text.
                    repo.getComments(momentId).first().filter { it.operatorId in setOf("kaltsit", "suzuran") }
                        .map { it.operatorName to it.content }.toSet() == setOf("凯尔希" to "收到：今晚甲板上能看到星星", "铃兰" to "收到：今晚甲板上能看到星星")
                }
            }
            // Then both turns must be marked succeeded.
            waitFor { turns.all { repo.replyTurns.get(it)?.status == "succeeded" } }
        }
    }

    @Test
    fun generateNowPostsAMomentWrittenByTheStandIn(): Unit = ChatApiStandIn().use { standIn ->
        openFeed(standIn, "还没有动态").use {
            rule.onNodeWithContentDescription("立即生成").performClick()
            waitForText("生成完成")
            waitForText("收到：发一条朋友圈动态。")
            // Every stored moment has the generated text, so nothing else was posted.
            assertTrue(runBlocking { repo.getMomentsPaged(50, 0) }.all { it.content == "收到：发一条朋友圈动态。" })
        }
    }
}
