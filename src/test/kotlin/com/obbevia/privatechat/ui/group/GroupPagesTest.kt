/*
 * Exercises group chats through MainActivity the way a user reaches them. launchHome seeds two
 * operators and the 火锅小队 session, turns off the startup show, and waits for the chats tab.
 * openTheGroup and sendInTheGroup build on it after pointing the chat model at a given URL.
 * Assertions pair what the Compose tree shows with what ChatRepository stored: message types,
 * display events, gifts and sessions. The failure test uses the port of a closed ChatApiStandIn
 * and later opens a new one on that same port.
 */
package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.viewmodel.MainViewModel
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
import org.robolectric.RuntimeEnvironment

/** The group pages, reached from the home screen's tabs as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class GroupPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each access looks the repository up in Koin's global context at that moment.
     */
    private val repo: ChatRepository get() = GlobalContext.get().get()
    /**
     * members holds operator ids joined by commas, matching the ids that launchHome inserts.
     */
    private val group = ChatSession("group_t", "group_t", "火锅小队", lastMessage = "出发", lastTime = System.currentTimeMillis(), members = "amiya,kaltsit")

    /**
     * Matches by substring and gives false rather than failing when nothing matches, so it can be
     * polled.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls the first scrollable node until a node with this text is composed; it throws if no
     * such node turns up.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Robolectric runs the main looper only when idled: the app's coroutines move on between checks. */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); check() }

    /**
     * Seeding must come before launch; the function returns once 会话 is on screen, which means the
     * home screen is up.
     */
    private fun launchHome(): ActivityScenario<MainActivity> {
        runBlocking {
            repo.insertOperator(Operator("amiya", "阿米娅"))
            repo.insertOperator(Operator("kaltsit", "凯尔希"))
            repo.insertSession(group)
        }
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        // The app reads the seeded data and the startup mode only at launch.
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor { shown("会话") } }
    }

    @Test
    fun aMessageSentInAGroupFromTheChatsListGetsTheMembersReplies() = ChatApiStandIn().use { standIn ->
        sendInTheGroup(standIn.chatUrl)
        // Counting exact-text nodes means two replies, one from each member; the typed message
        // itself does not count.
        waitFor { rule.onAllNodesWithText("收到：今晚吃火锅吗").fetchSemanticsNodes().size == 2 }
        assertTrue(shown("凯尔希"))
        // The user's text and a single ai_json message that holds both members' replies, rather
        // than one message per member.
        assertEquals(listOf("text", "ai_json"), runBlocking { repo.getMessagesSync(group.id) }.map { it.type })
    }

    /** With the chat model at [url], opens 火锅小队 from the chats list. */
    private fun openTheGroup(url: String) {
        // Written before launchHome, so the app uses the custom provider from its first request.
        GlobalContext.get().get<SettingsRepository>().apply {
            putString("provider", "custom")
            putString("custom_url", url)
            putString("api_key", "key")
        }
        launchHome()
        rule.onNodeWithText("火锅小队").performClick()
        // The input's hint names the group, which confirms that the group page is open.
        waitFor { shown("在火锅小队里说点什么") }
    }

    /** Opens 火锅小队 with the chat model at [url] and says 今晚吃火锅吗 there. */
    private fun sendInTheGroup(url: String) {
        openTheGroup(url)
        // The page has one editable field, so hasSetTextAction finds the message input.
        rule.onNode(hasSetTextAction()).performTextInput("今晚吃火锅吗")
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun aReplyThatFailsShowsItsRetryWhichBringsTheMembersRepliesOnceTheModelIsBack() {
        // Only the port is kept; the server is already closed, so requests to it fail until the
        // port is reopened below.
        val port = ChatApiStandIn().use { it.port }
        sendInTheGroup("http://127.0.0.1:$port/v1/chat/completions")
        // The reply turn is found by its source, the first stored message; the result is null
        // until both exist.
        fun turnId() = runBlocking { repo.getMessagesSync(group.id).firstOrNull()?.let { repo.replyTurns.idBySource(group.id, it.id) } }
        // Waits for the turn to be stored as pending before its attempts are run by hand.
        waitFor { turnId()?.let { runBlocking { repo.replyTurns.get(it) }?.status } == "pending" }
        // The turn's later attempts are the background worker's, whose network constraint never holds under Robolectric:
        // they run here as the worker runs them.
        val worker = MainViewModel(RuntimeEnvironment.getApplication(), repo, GlobalContext.get().get(), GlobalContext.get().get(), GlobalContext.get().get(), GlobalContext.get().get(), false)
        // Two more attempts against the closed port, after which the page shows the retry label.
        repeat(2) { runBlocking { worker.groupChatViewModel.runReplyTurn(turnId()!!) } }
        waitFor { shown("未送达，点击重试") }
        // A new ChatApiStandIn on the same port brings the model back at the URL the group already
        // uses.
        ChatApiStandIn(port).use {
            scrollTo("未送达，点击重试")
            rule.onNodeWithText("未送达，点击重试").performClick()
            waitFor { rule.onAllNodesWithText("收到：今晚吃火锅吗").fetchSemanticsNodes().size == 2 }
        }
        // The retry added no second copy of the user's message.
        assertEquals(listOf("text", "ai_json"), runBlocking { repo.getMessagesSync(group.id) }.map { it.type })
    }

    @Test
    fun aReplysSegmentsAppearInTurnAndKeepTheirOrderWhenThePageIsReopened() = ChatApiStandIn().use { standIn ->
        sendInTheGroup(standIn.chatUrl)
        waitFor { rule.onAllNodesWithText("收到：今晚吃火锅吗").fetchSemanticsNodes().size == 2 }
        // Read only after both replies are on screen, so both segments have been recorded.
        val events = runBlocking { repo.getDisplayEvents(group.id) }
        // Each member's line is one segment, recorded in the order it appeared.
        assertEquals(listOf(0, 1), events.map { it.segmentIndex })
        // revealOrder rising with segmentIndex shows that segment 0 appeared first.
        assertTrue(events[0].revealOrder < events[1].revealOrder)
        // The top edge in root coordinates, so a smaller value means higher on the page.
        fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("阿米娅") < top("凯尔希"))
        rule.onNodeWithContentDescription("返回").performClick()
        // Back on the chats list, so reopening builds the page again from stored data.
        waitFor { shown("会话") }
        rule.onNodeWithText("火锅小队").performClick()
        waitFor { rule.onAllNodesWithText("收到：今晚吃火锅吗").fetchSemanticsNodes().size == 2 }
        assertTrue(top("阿米娅") < top("凯尔希"))
        // Reopening left the stored events unchanged, and it still shows the same order.
        assertEquals(events, runBlocking { repo.getDisplayEvents(group.id) })
    }

    @Test
    fun groupRulesTypedOnTheGroupSettingsReachTheGroupPrompt() = ChatApiStandIn().use { standIn ->
        openTheGroup(standIn.chatUrl)
        rule.onNodeWithContentDescription("群设置").performClick()
        // A text field holding the current name shows that the settings page has loaded the group.
        waitFor { rule.onAllNodes(hasSetTextAction() and hasText("火锅小队")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("群规").performTextInput("不许剧透")
        // The save button may sit below the fold, so it is scrolled to first.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        waitFor { shown("在火锅小队里说点什么") }
        rule.onNode(hasSetTextAction()).performTextInput("今晚吃火锅吗")
        rule.onNodeWithContentDescription("发送").performClick()
        // The reply's request is the one that speaks for the group (others ask for the operators' status).
        fun replyPrompt() = standIn.chatRequests.toList().map { it["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content }
            .firstOrNull { it.startsWith("你在群聊") }
        // Polls until the group reply's request has arrived; replyPrompt copies the recorded
        // requests on each call.
        waitFor { replyPrompt() != null }
        // The rules appear in the first message's content as a 【群规】 heading, a newline, and then
        // the typed text.
        assertTrue(replyPrompt(), "【群规】\n不许剧透" in replyPrompt()!!)
    }

    @Test
    fun theHistoryOfAGroupFromTheContactsListsAnOlderMessage() {
        // Seven days in milliseconds is 604,800,000.
        val lastWeek = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        runBlocking {
            // The content is a JSON array of speaker and message entries, and the page renders
            // each entry under its speaker.
            repo.sendMessage(group.id, ChatMessage(1, group.id, senderName = group.operatorName, content = """[{"speaker":"阿米娅","message":"上周的火锅真好吃"}]""", type = "ai_json", timestamp = lastWeek))
        }
        launchHome()
        rule.onNodeWithText("通讯录").performClick()
        scrollTo("火锅小队")
        rule.onNodeWithText("火锅小队").performClick()
        waitFor { shown("上周的火锅真好吃") }
        rule.onNodeWithContentDescription("聊天记录").performClick()
        // The history page's title and the old message are both required, so the week-old entry is
        // listed there.
        waitFor { shown("火锅小队的聊天记录") && shown("上周的火锅真好吃") }
        rule.onNodeWithText("阿米娅").assertExists()
    }

    @Test
    fun scrollingUpInAGroupWithMoreThanTwoHundredMessagesLoadsTheOlderOnes() {
        // Starting 1,000 s back with one message per second puts the last one 770 s before now,
        // all in the past and ordered by i.
        val start = System.currentTimeMillis() - 1_000_000L
        runBlocking {
            // restoreMessage is given explicit ids 1 to 230 and fixed timestamps.
            for (i in 1..230) repo.restoreMessage(ChatMessage(i.toLong(), group.id, senderName = "我", content = "第${i}句", timestamp = start + i * 1000L, isMe = true))
        }
        launchHome()
        rule.onNodeWithText("火锅小队").performClick()
        // 第230句 is the newest message. With 200 shown first, 第1句 to 第30句 load only on scrolling,
        // so the next step retries the scroll until 第1句 exists.
        waitFor { shown("第230句") }
        // The page opens on the latest 200; the older ones come in as the list is scrolled up to them.
        waitFor { runCatching { scrollTo("第1句") }.isSuccess }
    }

    @Test
    fun aGiftToTwoMembersIsAnsweredByEachAndListedOnTheirGiftWalls() = ChatApiStandIn().use { standIn ->
        openTheGroup(standIn.chatUrl)
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("礼物").performClick()
        // The field is found by its text together with being editable, so a label elsewhere does
        // not match.
        rule.onNode(hasSetTextAction() and hasText("礼物名称")).performTextInput("暖手宝")
        rule.onNodeWithText("阿米娅").performClick()
        rule.onNodeWithText("凯尔希").performClick()
        rule.onNodeWithText("送出").performClick()
        // The exact count of 2 requires a reply from each member, and each reply quotes both
        // recipients and the gift.
        waitFor { rule.onAllNodesWithText("收到：送给阿米娅、凯尔希的礼物：「暖手宝」", substring = true).fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("「暖手宝」").assertExists()
        runBlocking {
            // Each member's gift wall holds exactly this one gift, sent by 博士.
            for (id in listOf("amiya", "kaltsit")) assertEquals(listOf("暖手宝" to "博士"), repo.getGiftsByOperator(id).map { it.giftName to it.senderName })
        }
    }

    @Test
    fun aGroupCreatedFromTheContactsIsListedThere() {
        launchHome()
        rule.onNodeWithText("通讯录").performClick()
        rule.onNodeWithContentDescription("新建群聊").performClick()
        rule.onNodeWithText("群名").performTextInput("深夜食堂")
        rule.onNodeWithText("阿米娅").performScrollTo().performClick()
        rule.onNodeWithText("凯尔希").performScrollTo().performClick()
        rule.onNodeWithText("创建").performScrollTo().performClick()
        // Waits both for the return to the contacts page and for the new session to be stored.
        waitFor { shown("通讯录") && runBlocking { repo.getAllSessionsSync() }.any { it.operatorName == "深夜食堂" } }
        scrollTo("深夜食堂")
        val created = runBlocking { repo.getAllSessionsSync() }.single { it.operatorName == "深夜食堂" }
        // Created groups get ids starting with group, like the seeded group_t.
        assertTrue(created.id.startsWith("group"))
        // Compared as a set, so the order in which members were picked does not matter.
        assertEquals(setOf("amiya", "kaltsit"), created.members.split(',').toSet())
    }

    @Test
    fun aGroupRenamedInItsSettingsShowsTheNewNameInItsHeader() {
        launchHome()
        rule.onNodeWithText("火锅小队").performClick()
        waitFor { shown("在火锅小队里说点什么") }
        rule.onNodeWithContentDescription("群设置").performClick()
        waitFor { rule.onAllNodes(hasSetTextAction() and hasText("火锅小队")).fetchSemanticsNodes().isNotEmpty() }
        // Replacement clears the old name instead of appending to it.
        rule.onNodeWithText("群名").performTextReplacement("夜宵小队")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // The new name in the input's hint shows that the open page took the rename.
        waitFor { shown("在夜宵小队里说点什么") }
        rule.onNodeWithText("夜宵小队").assertExists()
    }

    @Test
    fun aSendersAvatarIsTheOperatorsOwnAndEmptyForOthers() {
        // The lookups take a State holding the operator list.
        val operators = mutableStateOf(listOf(Operator("amiya", "阿米娅", avatarUri = "amiya.png")))
        // All three lookups must agree: a known name gives its avatarUri, and an unknown name
        // gives an empty value.
        for (lookup in listOf(parsedSenderAvatar(operators), safeSenderAvatar(operators), fallbackSenderAvatar(operators))) {
            assertEquals("amiya.png", lookup("阿米娅"))
            assertEquals("", lookup("路人"))
        }
    }
}
