/*
 * Exercises the daily content flow against the Koin graph. DailyContentScheduler writes today's
 * plan and enqueues unique WorkManager work, and the MainViewModel delivery functions that the
 * worker calls post moments, run the catch-up generator and send proactive private messages. The
 * chat model points at standIn.chatUrl, so every generated text is that endpoint's reply. A
 * delivery id makes each delivery run once: repeating it returns SKIPPED and writes nothing.
 */
package com.obbevia.privatechat.automation

import android.os.Looper
import androidx.work.WorkManager
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.useChatModel
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult.SKIPPED
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult.SUCCEEDED
import com.obbevia.privatechat.viewmodel.autoGenerateTodayMoments
import com.obbevia.privatechat.viewmodel.deliverScheduledMoment
import com.obbevia.privatechat.viewmodel.deliverScheduledPrivate
import com.obbevia.privatechat.viewmodel.deliverScheduledProactiveFollowUp
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B5: today's plan in daily_deliveries with its work, and the deliveries the worker runs, through the chat stand-in. */
@RunWith(RobolectricTestRunner::class)
class DailyContentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val koin = GlobalContext.get()
    private val repo = koin.get<ChatRepository>()
    private val settings = koin.get<SettingsRepository>()
    private val standIn = ChatApiStandIn()
    private val vm = MainViewModel(app, repo, settings, koin.get(), koin.get(), koin.get(), false)
    /**
     * cycleId() is taken once, when the test instance is built, so every call in a test uses the
     * same cycle.
     */
    private val cycle = DailyContentScheduler.cycleId()

    @Before
    fun setUp() = runBlocking {
        settings.useChatModel(standIn.chatUrl)
        // WorkManager outlives each test's Application: drop what earlier app starts planned.
        WorkManager.getInstance(app).run { cancelAllWork().result.get(); pruneWork().result.get() }
        repo.insertPresetOperators()
    }

    @After
    fun stop() = standIn.close()

    @Test
    fun todaysPlanIsWrittenOnceAndItsWorkEnqueued() = runBlocking {
        repo.getAllOperatorsSync().forEach { settings.putOperatorDynPermission(it.id, it.id == "amiya") }
        val zone = ZoneId.of("Asia/Shanghai")
        // One minute after today's midnight in Asia/Shanghai.
        val earlyToday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli() + 60_000L
        DailyContentScheduler.ensureTodayPlanSuspending(app, repo, settings, earlyToday)
        settings.putOperatorDynPermission("kaltsit", true)
        // kaltsit gets permission between the two calls, and the checks show that the second call
        // adds no work for kaltsit: a cycle's plan is written once.
        DailyContentScheduler.ensureTodayPlanSuspending(app, repo, settings, earlyToday)

        fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        assertEquals(1, work("daily-content-$cycle-moment-amiya").size)
        assertTrue(work("daily-content-$cycle-moment-kaltsit").isEmpty())
        // Plan work for the next cycle, taken from earlyToday plus 86,400,000 ms, is enqueued as
        // well.
        assertEquals(1, work("daily-content-plan-${DailyContentScheduler.cycleId(earlyToday + 24 * 3600_000L)}").size)
    }

    @Test
    fun aScheduledMomentIsPostedOncePerDelivery() = runBlocking {
        // The operators the startup loads, who like and comment.
        koin.get<AppStateHolder>().refreshOperators(repo.getAllOperatorsSync())
        assertEquals(SUCCEEDED, vm.deliverScheduledMoment("amiya", cycle, "d1"))
        val posted = repo.getMomentsPaged(10, 0)
        assertEquals(listOf("amiya" to "收到：发一条朋友圈动态。"), posted.map { it.operatorId to it.content })
        assertEquals(posted.map { it.id }, koin.get<AppStateHolder>().moments.value.map { it.id })
        // The others' comments come in the background, resumed on the main thread.
        repeat(250) { if (repo.getComments(posted.single().id).first().isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(repo.getComments(posted.single().id).first().isNotEmpty())

        // The same delivery id, d1, is skipped the second time and posts nothing.
        assertEquals(SKIPPED, vm.deliverScheduledMoment("amiya", cycle, "d1"))
        assertEquals(1, repo.getMomentsPaged(10, 0).size)
    }

    @Test
    fun theCatchUpPostsOnlyWhatTodaysPlanLeftOutAndOnlyOnce() = runBlocking {
        // A plan that already holds amiya's moment key marks her as covered for today.
        repo.dailyDeliveries.writePlan("$cycle-plan", listOf("$cycle-moment-amiya"), System.currentTimeMillis())
        repeat(2) {
            // The flag is set before each run, as a caller would set it, and the final check shows
            // that the run left it false.
            MainViewModel.autoGenerating.set(true)
            vm.autoGenerateTodayMoments()
        }
        val posted = repo.getMomentsPaged(10, 0).map { it.operatorId }
        // There is one distinct poster fewer than dailyMomentTarget, because amiya is excluded,
        // and the second run adds none.
        assertEquals(settings.dailyMomentTarget - 1, posted.toSet().size)
        assertEquals(posted.size, posted.toSet().size)
        assertFalse("amiya" in posted || MainViewModel.autoGenerating.get())
    }

    @Test
    fun aProactiveMessageLandsInTheOperatorsSessionAndIsFollowedUpOnlyWithoutAnAnswer() = runBlocking {
        // Proactive chat is still off, so delivery p0 is skipped.
        assertEquals(SKIPPED, vm.deliverScheduledPrivate("amiya", cycle, "p0"))
        settings.idleProactiveChatEnabled = true
        settings.proactivePermissionAll = true
        assertEquals(SUCCEEDED, vm.deliverScheduledPrivate("amiya", cycle, "p1"))
        val session = repo.getOrCreateSession("amiya", "阿米娅", "")
        val sent = repo.getMessagesSync(session.id).single()
        assertEquals(listOf("阿米娅", "ai_json"), listOf(sent.senderName, sent.type))
        assertFalse(sent.isMe)

        repo.sendMessage(session.id, ChatMessage(id = repo.getNextMessageId(), sessionId = session.id, senderName = "博士", content = "在呢", isMe = true))
        // The user answered after the proactive message, so the follow-up is skipped and the
        // session keeps two messages.
        assertEquals(SKIPPED, vm.deliverScheduledProactiveFollowUp("amiya", cycle, "f1"))
        assertEquals(2, repo.getMessagesSync(session.id).size)
    }
}
