/*
 * Drives MainActivity through ActivityScenario against the Koin graph that the Application builds,
 * and checks the chat list, tab switching, a settings route and the startup show. Each launch
 * first stores a StartupMode in StartupPreferences, so the activity finds the intended mode when
 * it starts. The default mode, NEVER, keeps the show from covering the home tabs.
 */
package com.obbevia.privatechat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.notification.RhodesAppVisibility
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The start as a user meets it: Application and Koin graph, MainActivity, startup show, home tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Built on the application context; the check after the mode tap shows it sees what the
     * activity writes.
     */
    private val prefs = StartupPreferences(ApplicationProvider.getApplicationContext())

    private fun launch(mode: StartupMode = StartupMode.NEVER): ActivityScenario<MainActivity> {
        prefs.mode = mode
        return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The startup show is recognised by its title text.
     */
    private fun startupShown() = shown("罗德岛通讯端")

    @Test
    fun storedChatsShowOnTheHomeScreenThroughTheKoinGraph() {
        // Rows go into the repository of the running Koin graph before launch, so the activity
        // finds them when it starts.
        val koin = GlobalContext.get()
        runBlocking {
            koin.get<ChatRepository>().apply {
                insertOperator(Operator("amiya", "阿米娅", title = "罗德岛公开领导人"))
                insertSession(ChatSession("s1", "amiya", "阿米娅", lastMessage = "博士，早上好", lastTime = 1))
                insertSession(ChatSession("group_elite", "group_elite", "精英干员", members = "amiya,kaltsit"))
            }
        }
        // Hiding group_elite affects only the chats list, as the checks below show.
        koin.get<SettingsRepository>().hiddenIds = setOf("group_elite")
        launch().use {
            // The visibility flag is true while the scenario is open and false once use has closed
            // it.
            assertEquals(true, RhodesAppVisibility.isForeground)
            rule.waitUntil(5_000) { shown("博士，早上好") }
            // Hidden from the chats list, still among the contacts.
            assertEquals(false, shown("精英干员"))
            rule.onNodeWithText("通讯录").performClick()
            rule.onNodeWithText("精英干员").assertExists()
            // Two members, because the members string lists two ids.
            rule.onNodeWithText("2位成员").assertExists()
            rule.onNodeWithText("罗德岛公开领导人").assertExists()
        }
        assertEquals(false, RhodesAppVisibility.isForeground)
    }

    @Test
    fun tabsSwitchTheHomeScreenContent() {
        launch()
        rule.onNodeWithText("暂无会话").assertExists()
        rule.onNodeWithText("发现").performClick()
        rule.onNodeWithText("Galgame 工坊").assertExists()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("开屏设置").assertExists()
        // Switching tabs replaces the chats list rather than layering over it.
        assertEquals(false, shown("暂无会话"))
        rule.onNodeWithText("会话").performClick()
        rule.onNodeWithText("暂无会话").assertExists()
    }

    @Test
    fun aSettingsRowOpensItsRouteAndBackReturnsHome() {
        launch()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("开屏设置").performClick()
        rule.onNodeWithText("开屏展示方式").assertExists()
        rule.onNodeWithText(StartupMode.ALWAYS.title).performClick()
        // Picking the option writes the mode at once, with no separate save.
        assertEquals(StartupMode.ALWAYS, prefs.mode)
        rule.onNodeWithContentDescription("返回").performClick()
        // Back lands on the settings tab, whose 数据管理与备份 row is visible.
        rule.onNodeWithText("数据管理与备份").assertExists()
    }

    @Test
    fun theStartupShowFollowsTheSavedMode() {
        launch(StartupMode.NEVER).use { assertEquals(false, startupShown()) }
        launch(StartupMode.ALWAYS).use { always ->
            assertEquals(true, startupShown())
            rule.onNodeWithText("跳过").performClick()
            assertEquals(false, startupShown())
            // Recreated from its saved state: no second show.
            always.recreate()
            rule.waitForIdle()
            assertEquals(false, startupShown())
        }
        // DAILY plays the show on the first launch and skips it on a second launch the same day.
        launch(StartupMode.DAILY).use { assertEquals(true, startupShown()) }
        launch(StartupMode.DAILY).use { assertEquals(false, startupShown()) }
    }
}
