/*
 * Drives the dispatch feature end to end under Robolectric. Each test seeds settings and operators
 * through the repositories held in Koin's global context, launches MainActivity, and then checks
 * both the Compose screen and the stored DispatchRecord and LMB balance. prepare must run before
 * the activity launches. setOff walks the UI to a mission and returns the balance read just before
 * the 500 is spent. Time-dependent steps are forced rather than waited for: a record's startTime
 * is rewritten and the main looper is idled forward.
 */
package com.obbevia.privatechat.ui.dispatch

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.DispatchRecord
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.viewmodel.DispatchViewModel.Companion.HOUR_MS
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use looks the repository up in Koin's global context at that moment rather
     * than once when the test object is built.
     */
    private val settings get() = GlobalContext.get().get<SettingsRepository>()
    private val repo get() = GlobalContext.get().get<ChatRepository>()

    /** Long enough for a first model call on a busy machine. */
    private val WAIT = 30_000L

    /**
     * True when any node's text contains the given text, and false rather than a failure when none
     * does, so it can be polled inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Blocks the test thread on the suspending lookup; it gives null for an unknown id, which the
     * ?. in the assertions turns into a failed equality.
     */
    private fun dispatch(id: String) = runBlocking { repo.getDispatch(id) }

    /** The model at [url]; two operators of the test's own; no startup show. */
    private fun prepare(url: String) {
        // This must be set before launch, so that MainActivity opens on its normal screens instead
        // of the startup show.
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        settings.putString("provider", "custom")
        settings.putString("custom_url", url)
        settings.putString("api_key", "key")
        // These are the operators that the 派遣 page lists; setOff waits for 测试乙 before it picks
        // either one.
        runBlocking { listOf(Operator("op_a", "测试甲"), Operator("op_b", "测试乙")).forEach { repo.insertOperator(it) } }
    }

    /** From 发现 → 派遣: picks both operators and sets off with the smallest budget. */
    private fun setOff(): Int {
        rule.onNodeWithText("发现").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("派遣"))
        rule.onNodeWithText("派遣").performClick()
        // Clicking before the operator list has loaded would find no node to click.
        rule.waitUntil(WAIT) { shown("测试乙") }
        // The balance is read after the page has loaded and before setting off, so the caller's
        // balance - 500 isolates the mission's cost.
        val balance = settings.lmb
        rule.onNodeWithText("测试甲").performScrollTo().performClick()
        rule.onNodeWithText("测试乙").performScrollTo().performClick()
        rule.onNodeWithText("出发（消耗 500 龙门币）").performClick()
        return balance
    }

    @Test
    fun aMissionStartedFromDiscoverRunsItsSegmentsIntoTheHistory(): Unit = ChatApiStandIn().use { standIn ->
        prepare(standIn.chatUrl)
        ActivityScenario.launch(MainActivity::class.java).use {
            val balance = setOff()
            // The first segment's reply on screen shows that the start has finished and that the
            // budget has been taken.
            rule.waitUntil(WAIT) { shown("收到：") }
            assertEquals(balance - 500, settings.lmb)
            // The mission's two hours pass: its start goes back, and the next minute's check catches up.
            val record = runBlocking { repo.dispatches.allDispatches().first().single() }
            // The record is reinserted under the same id, so the periodic check reads a mission
            // that started two hours before now.
            runBlocking { repo.insertDispatch(record.copy(startTime = record.startTime - 2 * HOUR_MS)) }
            // Robolectric runs delayed main-looper work only when the looper is idled, so this
            // moves it past one one-minute tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            rule.waitUntil(WAIT) { shown("已完成") }
            rule.onNodeWithText("【进展1】", substring = true).assertExists()
            // All three segments were written by that single catch-up, not one per tick.
            assertEquals(3, dispatch(record.id)?.progress)
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("派遣记录").performScrollTo().performClick()
            rule.waitUntil(WAIT) { shown("已完成") }
            // The history nets only the 500 budget spent, with nothing earned back.
            rule.onNodeWithText("净收益 -500 龙门币").assertExists()
        }
    }

    @Test
    fun aStartTheModelFailsRefundsTheBudget() {
        // The ChatApiStandIn is closed as soon as its URL is read, so the start's model call goes
        // to a closed port and fails.
        val deadUrl = ChatApiStandIn().use { it.chatUrl }
        prepare(deadUrl)
        ActivityScenario.launch(MainActivity::class.java).use {
            val balance = setOff()
            rule.waitUntil(WAIT) { shown("派遣失败") }
            // The balance equals its value before setting off, so the 500 taken at the start came
            // back.
            assertEquals(balance, settings.lmb)
            rule.onNodeWithText("派遣记录").performScrollTo().performClick()
            rule.waitUntil(WAIT) { shown("【启动已取消，预算已退还】") }
        }
    }

    @Test
    fun aRestartPicksUpRunningMissionsAndTheDailyLmbComesOncePerDay(): Unit = ChatApiStandIn().use { standIn ->
        prepare(standIn.chatUrl)
        val now = System.currentTimeMillis()
        // With segmentInterval HOUR_MS / 2 and a start three hours back, both remaining segments
        // are overdue, so one recovery pass can write segments 2 and 3 and the result.
        runBlocking {
            // Two hours on the road, one of three segments written, when the app went away.
            repo.insertDispatch(DispatchRecord("running", "物资采购", 2, 500, operatorIds = "op_a,op_b", logChain = "出发了\n\n【进展1】进了城",
                status = "active", startTime = now - 3 * HOUR_MS, totalSegments = 3, segmentInterval = HOUR_MS / 2))
            // Its start was still being written.
            repo.insertDispatch(DispatchRecord("starting", "情报侦察", 4, 1000, operatorIds = "op_a", status = "generating", startTime = now))
        }
        // This is read before any launch, so the grants made on launch show up in the sums below.
        val balance = settings.lmb
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("发现").performClick()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("派遣"))
            rule.onNodeWithText("派遣").performClick()
            rule.onNodeWithText("派遣记录").performClick()
            // Both recoveries are awaited together: the generating record is cancelled with its
            // refund, and the running one is finished with a reply.
            rule.waitUntil(WAIT) { shown("【启动中断，预算已退还】") && shown("收到：") }
        }
        assertEquals(3, dispatch("running")?.progress)
        assertTrue("收到：" in dispatch("running")!!.result)
        assertEquals("cancelled", dispatch("starting")?.status)
        // One 1000 is the interrupted start's refunded budget; the other is the daily LMB from the
        // first launch.
        assertEquals(balance + 1000 + 1000, settings.lmb)
        // A second launch on the same day leaves the balance unchanged, so the daily LMB is
        // granted at most once per day.
        ActivityScenario.launch(MainActivity::class.java).use { rule.waitForIdle() }
        assertEquals(balance + 2000, settings.lmb)
    }
}
