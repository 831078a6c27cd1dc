/*
 * Checks that a proactive message delivered while the app is in the background posts a
 * notification, and that tapping it opens the chat. The test points the chat provider at a local
 * chat API served by ChatApiStandIn and turns on proactive chat. It launches MainActivity and
 * moves it to CREATED, then delivers today's scheduled message through MainViewModel. It then
 * reads the single posted notification and relaunches the activity from that notification's
 * content intent. The steps must run in this order: the settings come first, then the trip to the
 * background, then delivery.
 */
package com.obbevia.privatechat.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.automation.DailyContentScheduler
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.deliverScheduledPrivate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B9: an operator's message stored while the app is in the background is notified; the notification opens that chat. */
@RunWith(RobolectricTestRunner::class)
class OperatorMessageNotificationTest {
    /**
     * An empty rule launches no activity; it finds the Compose content of the activities the test
     * starts itself through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Matches substrings and returns false when no node matches, so it can be polled inside
     * waitUntil without throwing.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aProactiveMessageInTheBackgroundIsNotifiedAndItsNotificationOpensTheChatWithNoShow() = ChatApiStandIn().use { standIn ->
        val app = RuntimeEnvironment.getApplication()
        // GlobalContext.get() throws unless Koin has already been started in this process, so the
        // repositories below come from the app's own container.
        val koin = GlobalContext.get()
        val repo = koin.get<ChatRepository>()
        koin.get<SettingsRepository>().apply {
            putString("provider", "custom")
            putString("custom_url", standIn.chatUrl)
            putString("api_key", "key")
            idleProactiveChatEnabled = true
            proactivePermissionAll = true
        }
        // With startup mode ALWAYS, the later check that 罗德岛通讯端 stays hidden shows that opening
        // from a notification skips that screen.
        StartupPreferences(app).mode = StartupMode.ALWAYS
        val vm = MainViewModel(app, repo, koin.get(), koin.get(), koin.get(), koin.get(), false)
        // The user leaves the app; then today's plan delivers Amiya's message.
        ActivityScenario.launch(MainActivity::class.java).use { it.moveToState(Lifecycle.State.CREATED) }
        runBlocking { vm.deliverScheduledPrivate("amiya", DailyContentScheduler.cycleId(), "p1") }

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails if delivery posted no notification or more than one.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("阿米娅", posted.extras.getString(Notification.EXTRA_TITLE))
        // The body must match exactly, including the nickname read from the same view model.
        assertEquals("收到：（${vm.userProfile.nickname}暂时没有说话）", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // savedIntent is the Intent inside the notification's PendingIntent, so the activity
        // starts just as a tap would start it.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent).use {
            rule.waitUntil(10_000) { shown("和阿米娅说点什么") }
            assertFalse(shown("罗德岛通讯端"))
            // Back from the opened chat must land on the contact list.
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitUntil(5_000) { shown("通讯录") }
        }
    }
}
