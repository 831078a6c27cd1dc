/*
 * Drives the app's operator screens under Robolectric: the contacts tab, an operator's profile and
 * gift wall, the operator editor with its avatar cropper, relationship list and prompt generator,
 * the memory page, and creating an operator. Each test first seeds the database through the
 * ChatRepository held in Koin's global context. It then either launches MainActivity at its home
 * screen, or replaces its content with a Navigator whose stack is the home screen plus one route.
 * Checks go through waitFor, which idles Compose and runs a suspending query on each pass, so a
 * test can wait on UI text and on repository state alike. Tests that reach the chat model first
 * point the settings at a ChatApiStandIn, whose replies begin with "收到：".
 */
package com.obbevia.privatechat.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cafe.adriel.voyager.core.lifecycle.LocalNavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.NavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleContentProvider
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.navigation.EditOperator
import com.obbevia.privatechat.navigation.HomeScreen
import com.obbevia.privatechat.navigation.OperatorMemoryRoute
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The operator pages through their routes: reached from the contacts tab, or pushed above the home screen. */
@RunWith(RobolectricTestRunner::class)
class OperatorPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Resolved from Koin on every access rather than once, so it reads whatever instance the
     * global context holds at that moment.
     */
    private val repo: ChatRepository get() = GlobalContext.get().get()

    // As in MainActivity: every screen shares the activity's MainViewModel.
    private object ActivityScoped : NavigatorScreenLifecycleProvider {
        // Returning no content providers means Voyager wraps no screen in a lifecycle of its own.
        override fun provide(screen: Screen): List<ScreenLifecycleContentProvider> = emptyList()
    }

    /**
     * The startup mode is written before launch so MainActivity reads NEVER when it starts. The
     * returned scenario is left for the caller.
     */
    private fun launchHome(): ActivityScenario<MainActivity> {
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Shows [route] above the home screen, then waits until [shown] is on screen. */
    private fun open(shown: String, route: Screen): MainActivity {
        // onActivity runs its block on the main thread before it returns, so activity is set by
        // the time open returns it.
        lateinit var activity: MainActivity
        launchHome().onActivity {
            activity = it
            it.setContent {
                CompositionLocalProvider(LocalNavigatorScreenLifecycleProvider provides ActivityScoped) {
                    // Because route sits on top of HomeScreen, popping the route by saving or
                    // deleting lands on the home screen, which the save test then checks.
                    Navigator(listOf(HomeScreen, route))
                }
            }
        }
        waitForText(shown)
        return activity
    }

    /** The app's settings, where a test points the chat model at its stand-in. */
    private val settings get() = GlobalContext.get().get<SettingsRepository>()

    /**
     * onNode expects exactly one scrollable node, so this only works on pages with a single
     * scrolling container; it scrolls until a node whose text equals text is reached.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Robolectric runs the main looper only when idled: the app's coroutines move on between checks. */
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); runBlocking { check() } }

    /**
     * Substring matching lets a short text such as "兴奋" be found inside a longer line.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anOperatorFromTheContactsShowsTheirProfileAndGroupAndGoesOnToChatAndEdit() {
        runBlocking {
            // The title and emotion are what the contacts row and the profile show, so the test
            // can find W by "萨卡兹雇佣兵" and confirm the profile by "兴奋".
            repo.insertOperator(Operator("w", "W", title = "萨卡兹雇佣兵", emotion = "兴奋"))
            // members includes w, so W's profile lists this group, and opening it shows the
            // group's input hint.
            repo.insertSession(ChatSession("group_w", "group_w", "雇佣兵小队", members = "w,amiya"))
        }
        // The gift record is written straight through the generated queries, giving the gift wall
        // one entry, "源石锭", to clear.
        GlobalContext.get().get<DatabaseWrapper>().database.giftRecordsQueries.insert(1, "w", "", "源石锭", "博士", 1)
        launchHome()
        rule.onNodeWithText("通讯录").performClick()
        // Waiting for "干员" makes sure the contacts tab is composed before the scroll looks for W.
        waitFor { rule.onAllNodesWithText("干员").fetchSemanticsNodes().isNotEmpty() }
        scrollTo("萨卡兹雇佣兵")
        rule.onNodeWithText("萨卡兹雇佣兵").performClick()
        waitForText("兴奋")
        scrollTo("源石锭")
        // Clearing asks for confirmation and the next click confirms; the two waits then check
        // both the repository and the empty-state text.
        rule.onNodeWithText("清空礼物墙").performClick()
        rule.onNodeWithText("清空").performClick()
        waitFor { repo.getGiftsByOperator("w").isEmpty() }
        waitForText("还没有收到礼物")
        scrollTo("雇佣兵小队")
        rule.onNodeWithText("雇佣兵小队").performClick()
        waitForText("在雇佣兵小队里说点什么")
        // Going back from the group chat returns to the profile, where "发消息" opens the private
        // chat.
        rule.onNodeWithContentDescription("返回").performClick()
        scrollTo("发消息")
        rule.onNodeWithText("发消息").performClick()
        waitForText("和W说点什么")
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("编辑干员").performClick()
        // The editor is recognised by its "记忆管理" entry, the same marker open() waits for in the
        // editor tests.
        waitForText("记忆管理")
    }

    @Test
    fun anEditIsSavedWithItsRelationshipAndTheRenamedSessionShowsInTheChatsList(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            repo.insertOperator(Operator("amiya", "阿米娅"))
            // Kaltsit is inserted only so the relationship picker has a second operator to choose.
            repo.insertOperator(Operator("kaltsit", "凯尔希"))
            repo.insertSession(ChatSession("s1", "amiya", "阿米娅", lastMessage = "博士，早上好", lastTime = 1))
        }
        val activity = open("记忆管理", EditOperator("amiya"))
        // The name field is found by its current text, which relies on "阿米娅" appearing in a single
        // node on the editor.
        rule.onNodeWithText("阿米娅").performTextReplacement("阿米娅·新")
        // A picked picture goes through the cropper into the app's storage.
        rule.onNodeWithText("点击更换头像").performClick()
        val picture = File(activity.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker is answered by giving the activity a RESULT_OK result for the intent it last
        // started for a result, carrying a file Uri to the 40 by 20 PNG just written to the cache.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))) }
        // The cropper's "确定" is awaited until it is enabled. The wait after the click, until it is
        // gone, shows that the crop finished and the cropper closed.
        waitFor { rule.onAllNodes(hasText("确定") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("确定").performClick()
        waitFor { rule.onAllNodesWithText("确定").fetchSemanticsNodes().isEmpty() }
        // The generator asks the chat model; the stand-in answers with what it was sent.
        scrollTo("AI 生成")
        rule.onNodeWithText("AI 生成").performClick()
        waitForText("收到：")
        scrollTo("选择干员")
        rule.onNodeWithText("选择干员").performClick()
        rule.onNodeWithText("凯尔希").performClick()
        // The relation field is found by its hint text.
        rule.onNodeWithText("关系，如：同事").performTextInput("同事")
        rule.onNodeWithText("添加").performClick()
        // Saving pops the editor off the stack built by open(), so the home screen's chats list
        // comes next.
        rule.onNodeWithText("保存").performClick()
        // Back on the home screen, the chats tab lists the session under the new name.
        waitForText("博士，早上好")
        rule.onNodeWithText("阿米娅·新").assertExists()
        val saved = runBlocking { repo.getOperator("amiya")!! to repo.getRelationships("amiya") }
        // The stored avatar is a file Uri whose file must be non-empty. The session's avatar must
        // equal it, so the edit also updated the chat session.
        assertTrue(File(Uri.parse(saved.first.avatarUri).path!!).length() > 0)
        assertEquals(saved.first.avatarUri, runBlocking { repo.getSession("s1")!!.avatarUri })
        // The private prompt begins with the echoed generation request, which shows that the
        // generated text was saved into it.
        assertTrue(saved.first.privatePrompt.startsWith("收到：请为角色扮演聊天"))
        assertEquals("阿米娅·新", saved.first.name)
        // Exactly one relationship is stored: to kaltsit, of type "同事".
        assertEquals(listOf("kaltsit" to "同事"), saved.second.map { it.relatedOperatorId to it.type })
    }

    @Test
    fun aRelationTypedInTheEditorReachesThePrivatePrompt(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            repo.insertOperator(Operator("amiya", "阿米娅"))
            repo.insertSession(ChatSession("s1", "amiya", "阿米娅", lastMessage = "博士，早上好", lastTime = 1))
        }
        open("记忆管理", EditOperator("amiya"))
        // The fields: 名字, 称号, then the relation.
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("青梅竹马")
        rule.onNodeWithText("保存").performClick()
        waitForText("博士，早上好")
        // Tapping the session row opens the private chat, whose input hint confirms it.
        rule.onNodeWithText("阿米娅").performClick()
        waitForText("和阿米娅说点什么")
        rule.onNode(hasSetTextAction()).performTextInput("在吗")
        rule.onNodeWithContentDescription("发送").performClick()
        // The reply's request is the one that speaks as 阿米娅 (others ask for the operators' status).
        fun replyPrompt() = standIn.chatRequests.toList().map { it["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content }
            .firstOrNull { it.startsWith("你是阿米娅") }
        waitFor { replyPrompt() != null }
        // The relation typed in the editor must appear in that prompt as "你与博士的关系：青梅竹马"; on
        // failure, the prompt itself is the assertion message.
        assertTrue(replyPrompt(), "你与博士的关系：青梅竹马" in replyPrompt()!!)
    }

    @Test
    fun deletingAPresetOperatorKeepsItFromComingBack() {
        runBlocking { repo.insertOperator(Operator("kaltsit", "凯尔希")) }
        open("记忆管理", EditOperator("kaltsit"))
        scrollTo("删除干员")
        rule.onNodeWithText("删除干员").performClick()
        // The first click opens a confirmation, and "删除" confirms it.
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("通讯录").performClick()
        // The wait covers both the database row going away and the contacts list no longer showing
        // "凯尔希".
        waitFor { repo.getOperator("kaltsit") == null && rule.onAllNodesWithText("凯尔希").fetchSemanticsNodes().isEmpty() }
        val settings = GlobalContext.get().get<SettingsRepository>()
        // The id must be recorded in the "deleted_preset_operator_ids" string set, which is the
        // record checked here for the operator not coming back.
        assertTrue("kaltsit" in settings.getStringSet("deleted_preset_operator_ids"))
    }

    @Test
    fun theMemoryPageFiltersByLevelEditsAndDeletes() {
        // Builds an item owned by operator "amiya" from a private chat, varying only its level,
        // type and content.
        fun memory(level: MemoryLevel, type: String, content: String) =
            MemoryItem(ownerType = "operator", ownerId = "amiya", memoryLevel = level, memoryType = type, sourceKind = MemorySourceKind.PRIVATE_CHAT, content = content)
        runBlocking {
            repo.insertOperator(Operator("amiya", "阿米娅"))
            repo.insertMemoryItem(memory(MemoryLevel.L1, "fact", "博士喜欢咖啡"))
            repo.insertMemoryItem(memory(MemoryLevel.L2, "preference", "博士怕冷"))
        }
        // Opening waits for the L1 item, so the page has loaded the items before the filter is
        // applied.
        open("博士喜欢咖啡", OperatorMemoryRoute("amiya"))
        rule.onNodeWithText("L2").performClick()
        // With the L2 filter on, the L1 item is hidden, which leaves one edit button, the one for
        // "博士怕冷".
        assertTrue(rule.onAllNodesWithText("博士喜欢咖啡").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("编辑记忆").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("博士怕冷，冬天要多穿")
        rule.onNodeWithText("保存").performClick()
        waitFor { repo.memoryV2.getAllMemoryItems().any { it.content == "博士怕冷，冬天要多穿" } }
        // Filtering by type "fact" and then by all levels leaves only the L1 fact item, so the
        // single delete button deletes that item.
        rule.onNodeWithText("fact").performClick()
        rule.onNodeWithText("全部层级").performClick()
        rule.onNodeWithContentDescription("删除记忆").performClick()
        rule.onNodeWithText("删除").performClick()
        // Only the edited L2 item remains, with its new content.
        waitFor { repo.memoryV2.getAllMemoryItems().map { it.content } == listOf("博士怕冷，冬天要多穿") }
    }

    @Test
    fun aNewOperatorIsCreatedFromTheContactsAndListedThere() {
        launchHome()
        rule.onNodeWithText("通讯录").performClick()
        rule.onNodeWithContentDescription("新建干员").performClick()
        // The name field is found by its placeholder text, and the title field by being the second
        // text field.
        rule.onNodeWithText("Оператор сътрудничества").performTextInput("推进之王")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("格拉斯哥帮")
        // The create button is scrolled into view before it is clicked.
        rule.onNodeWithText("创建").performScrollTo().performClick()
        // Creating returns to the contacts tab.
        waitForText("通讯录")
        assertTrue(runBlocking { repo.getAllOperatorsSync().any { it.name == "推进之王" && it.title == "格拉斯哥帮" } })
        scrollTo("推进之王")
        rule.onNodeWithText("格拉斯哥帮").assertExists()
    }
}
