package com.obbevia.privatechat.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cafe.adriel.voyager.core.lifecycle.LocalNavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.NavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleContentProvider
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.navigation.HomeScreen
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.moments.MomentDetailScreen
import com.obbevia.privatechat.ui.moments.MomentsScreen
import com.obbevia.privatechat.ui.moments.UnreadMessagesScreen
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/**
 * The moments pages as their routes (waiting for ChatOperator) join them: the feed above the home screen,
 * pushing the unread list and a moment's page; a name that opens a chat is recorded.
 */
@RunWith(RobolectricTestRunner::class)
class MomentsPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo: ChatRepository get() = GlobalContext.get().get()
    private val chats = mutableListOf<String>()

    private class Page(val content: @Composable (MainViewModel, Navigator) -> Unit) : Screen {
        @Composable
        override fun Content() = content(koinViewModel(), LocalNavigator.currentOrThrow)
    }

    private object ActivityScoped : NavigatorScreenLifecycleProvider {
        override fun provide(screen: Screen): List<ScreenLifecycleContentProvider> = emptyList()
    }

    private fun detail(momentId: Long, commentId: Long, name: String) = Page { vm, nav ->
        MomentDetailScreen(vm, momentId, commentId, name, { nav.pop() }) { chats += it }
    }

    private val feed = Page { vm, nav ->
        MomentsScreen(
            vm, { nav.pop() }, { chats += it },
            onNavigateToUnread = {
                nav.push(Page { v, n -> UnreadMessagesScreen(v, { n.pop() }) { id, commentId, name -> n.push(detail(id, commentId, name)) } })
            },
            onNavigateToMomentDetail = { id, commentId, name -> nav.push(detail(id, commentId, name)) }
        )
    }

    /** With the chat model at the stand-in, shows the feed above the home screen. */
    private fun openFeed(standIn: ChatApiStandIn, shown: String) {
        GlobalContext.get().get<SettingsRepository>().apply {
            putString("provider", "custom")
            putString("custom_url", standIn.chatUrl)
            putString("api_key", "key")
        }
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent {
                CompositionLocalProvider(LocalNavigatorScreenLifecycleProvider provides ActivityScoped) {
                    Navigator(listOf(HomeScreen, feed))
                }
            }
        }
        // The startup has stored the preset operators and their moment permissions.
        waitFor { GlobalContext.get().get<SettingsRepository>().getBoolean("permissions_initialized", false) }
        waitForText(shown)
    }

    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); runBlocking { check() } }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aCommentGetsTheOperatorsReplyWhichTheUnreadPageOpens(): Unit = ChatApiStandIn().use { standIn ->
        val momentId = runBlocking {
            repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "今天的罗德岛很安静", createdAt = System.currentTimeMillis()))
        }
        openFeed(standIn, "今天的罗德岛很安静")
        rule.onNodeWithText("阿米娅").performClick()
        assertEquals(listOf("阿米娅"), chats)
        rule.onNodeWithText("今天的罗德岛很安静").performClick()
        waitForText("评论...")
        rule.onNode(hasSetTextAction()).performTextInput("晚上一起吃饭吗")
        rule.onNodeWithText("发送").performClick()
        // Amiya answers through her reply turn; the stand-in echoes what she was asked.
        waitForText("收到：晚上一起吃饭吗")
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("条新消息")
        rule.onNodeWithText("条新消息", substring = true).performClick()
        // A bystander may answer too: open Amiya's reply.
        rule.onNode(hasText("阿米娅") and hasText("收到：晚上一起吃饭吗")).performClick()
        waitForText("回复阿米娅")
        waitFor { repo.getComments(momentId).first().none { !it.isRead && it.operatorId == "amiya" } }
    }

    @Test
    fun generateNowPostsAMomentWrittenByTheStandIn(): Unit = ChatApiStandIn().use { standIn ->
        openFeed(standIn, "还没有动态")
        rule.onNodeWithContentDescription("立即生成").performClick()
        waitForText("生成完成")
        waitForText("收到：发一条朋友圈动态。")
        assertTrue(runBlocking { repo.getMomentsPaged(50, 0) }.all { it.content == "收到：发一条朋友圈动态。" })
    }
}
