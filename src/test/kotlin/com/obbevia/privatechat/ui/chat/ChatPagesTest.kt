/*
 * Tests the chat page of MainActivity under Robolectric: sending and continuing replies, reading a
 * message aloud, importing an operator card, the paid inner-thoughts glasses, gifts, history
 * search, the message list's opening position and chat archives. Most tests seed Amiya's session
 * and messages through ChatRepository. openChat then launches the activity and taps her row on the
 * home list, and each test closes its ActivityScenario with use. Model and speech calls go to
 * ChatApiStandIn and VoiceApiStandIn, whose URLs are written into SettingsRepository before the
 * activity starts. Checks poll shown, which matches text as a substring anywhere on screen.
 */
package com.obbevia.privatechat.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.data.backup.OperatorPackageWriter
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.Relationship
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.stubs.VoiceApiStandIn
import com.obbevia.privatechat.ui.chat.component.MessageList
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Read from the global context on each access. repo and settings are resolved lazily on first
     * use and kept for the rest of the test.
     */
    private val koin get() = GlobalContext.get()
    private val repo by lazy { koin.get<ChatRepository>() }
    private val settings by lazy { koin.get<SettingsRepository>() }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens the chat with Amiya from the home screen's chats list, as a user does. */
    private fun openChat(): ActivityScenario<MainActivity> {
        // The session is created first so the home list has Amiya's row to tap.
        amiyaSession()
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        return ActivityScenario.launch(MainActivity::class.java).also {
            // Each wait is capped at 5 s: first for the row, then for the input hint that marks
            // the chat page as open.
            rule.waitUntil(5_000) { shown("阿米娅") }
            rule.onNodeWithText("阿米娅").performClick()
            rule.waitUntil(5_000) { shown("和阿米娅说点什么") }
        }
    }

    /**
     * Stores a message through sendMessage with the given id and timestamp; the sender name
     * follows isMe.
     */
    private fun store(session: String, id: Long, text: String, at: Long, isMe: Boolean = true) = runBlocking {
        repo.sendMessage(session, ChatMessage(id, session, senderName = if (isMe) "我" else "阿米娅", content = text, timestamp = at, isMe = isMe))
    }

    /**
     * Returns the id of Amiya's session, creating the session on first use; the tests call it
     * again to read back the same session.
     */
    private fun amiyaSession() = runBlocking { repo.getOrCreateSession("amiya", "阿米娅", "").id }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun aMessageSentOnTheChatPageGetsTheModelsReplyInTheList() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        openChat().use {
            rule.onNode(hasSetTextAction()).performTextInput("在吗")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.waitUntil(10_000) { shown("收到：在吗") }
            rule.onNodeWithText("在吗").assertExists()
            // The sent message is stored as "text" and the model's reply as "ai_json".
            assertEquals(listOf("text", "ai_json"), runBlocking { repo.getMessagesSync(amiyaSession()) }.map { it.type })
        }
    }

    @Test
    fun continuingAReplyAddsTheModelsContinuationAsTheNextReply() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        val session = amiyaSession()
        val now = System.currentTimeMillis()
        store(session, 1, "在吗", now - 2000)
        // The reply is stored as "ai_json", and the page shows its JSON "dialogue" field, here
        // "在的".
        runBlocking { repo.sendMessage(session, ChatMessage(2, session, senderName = "阿米娅", content = """{"dialogue":"在的"}""", type = "ai_json", timestamp = now - 1000)) }
        openChat().use {
            rule.waitUntil(5_000) { shown("在的") }
            rule.onNodeWithText("在的").performTouchInput { longClick() }
            rule.onNodeWithText("继续生成").performClick()
            // The continuation request carries "请接着你上一条回复继续说下去", which comes back in the echoed
            // reply.
            rule.waitUntil(10_000) { shown("收到：请接着你上一条回复继续说下去") }
            // A third "ai_json" message is added, and the second is left as it was.
            assertEquals(listOf("text", "ai_json", "ai_json"), runBlocking { repo.getMessagesSync(session) }.map { it.type })
        }
    }

    @Test
    fun aMessageIsReadAloudAtTheVolumeSetInTheOperatorEditor() = VoiceApiStandIn().use { voice ->
        settings.putString("tts_base_url", voice.ttsUrl)
        settings.putString("tts_model_name", "speech")
        store(amiyaSession(), 1, "博士，该休息了", System.currentTimeMillis(), isMe = false)
        openChat().use {
            menu("编辑干员")
            // The slider is matched by its range info: value 1 on 0.2..1 with 15 steps, which
            // gives 16 intervals of 0.05, so 0.5 falls on a step (0.2 + 6 × 0.05).
            val volumeSlider = hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0.2f..1f, 15))
            rule.waitUntil(5_000) { rule.onAllNodes(volumeSlider).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasScrollAction()).performScrollToNode(volumeSlider)
            // SetProgress sets the value directly instead of dragging the slider.
            rule.onNode(volumeSlider).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            rule.onNodeWithText("保存").performClick()
            rule.waitUntil(5_000) { shown("和阿米娅说点什么") }
            rule.onNodeWithText("博士，该休息了").performTouchInput { longClick() }
            rule.onNodeWithText("朗读").performClick()
            rule.waitUntil(10_000) { rule.waitForIdle(); voice.ttsVolumes.isNotEmpty() }
            // Exactly one speech request was sent, at volume 0.5.
            assertEquals(listOf(0.5), voice.ttsVolumes)
        }
    }

    @Test
    fun aCardsRelationshipImportedIntoTheOperatorIsStoredWithTheChosenOperator() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val card = File(context.cacheDir, "w.card")
        runBlocking {
            repo.insertOperator(Operator("w", "W"))
            repo.insertRelationship(Relationship(operatorId = "w", relatedOperatorId = "talulah", relatedOperatorName = "塔露拉", type = "旧识"))
            // W's card, including the relationship to 塔露拉, is exported and written to a file in
            // the cache, so the import reads a real package.
            val (payload, media) = OperatorPackageService(repo, settings).exportCard(context, "w")
            card.outputStream().use { OperatorPackageWriter("").write(it, payload, media) }
        }
        openChat().use { scenario ->
            menu("导入干员卡")
            // The file picker started from the menu is answered with the card file's Uri.
            scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(card))) } }
            rule.waitUntil(10_000) { shown("塔露拉 · 旧识") }
            rule.onNodeWithText("不导入").performClick()
            // The test then picks "凯尔希" for the card's relationship, so the stored relationship
            // must point at kaltsit with the card's type "旧识".
            rule.onNodeWithText("凯尔希").performClick()
            rule.onNodeWithText("导入人设与外观").performClick()
            // The relationship is read back for amiya, the operator whose chat the import started
            // from.
            rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { repo.getRelationships("amiya") }.any { it.relatedOperatorId == "kaltsit" && it.type == "旧识" } }
        }
    }

    @Test
    fun theInnerThoughtsGlassesAreRefusedWhenTheBalanceIsShort() {
        openChat().use {
            // After the start, which hands out the daily LMB.
            settings.addLmb(INNER_THOUGHTS_PRICE - 1 - settings.lmb)
            rule.onNodeWithContentDescription("看穿眼镜").performClick()
            // The refusal is a toast naming the price; the balance stays unchanged and the
            // inner-thoughts panel does not open.
            assertEquals("龙门币不足：看穿眼镜需要100龙门币", ShadowToast.getTextOfLatestToast())
            assertEquals(INNER_THOUGHTS_PRICE - 1, settings.lmb)
            assertEquals(false, shown("阿米娅的内心"))
        }
    }

    @Test
    fun aGiftSentInTheChatIsAnsweredAndListedOnHerGiftWall(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        openChat().use {
            menu("礼物")
            // The gift name field is the settable node whose text includes "礼物名称".
            rule.onNode(hasSetTextAction() and hasText("礼物名称")).performTextInput("星空徽章")
            rule.onNodeWithText("送出").performClick()
            rule.waitUntil(10_000) { shown("收到：送给阿米娅的礼物：「星空徽章」") }
            rule.onNodeWithText("「星空徽章」").assertExists()
            // Tapping "阿米娅" on the chat page opens her profile, which is recognised by "发消息".
            rule.onNodeWithText("阿米娅").performClick()
            rule.waitUntil(5_000) { shown("发消息") }
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("星空徽章"))
            // The gift wall lists the gift with "来自 博士" as its sender.
            rule.onNodeWithText("来自 博士").assertExists()
        }
    }

    @Test
    fun historySearchFindsAMessageByKeywordAndByDateAndJumpsBackToIt() {
        val session = amiyaSession()
        val today = System.currentTimeMillis()
        // Exactly seven days earlier: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        val lastWeek = today - 7 * 24 * 60 * 60 * 1000L
        store(session, 1, "上周说好去甲板看星星", lastWeek)
        (2L..70L).forEach { store(session, it, "第${it}条", today - 1000 + it) }
        openChat().use {
            menu("聊天记录")
            rule.waitUntil(5_000) { shown("搜索聊天记录") }
            rule.onNode(hasSetTextAction()).performTextInput("星星")
            rule.waitUntil(5_000) { shown("上周说好去甲板看星星") }
            // Clearing the keyword leaves the date filter alone to find the message.
            rule.onNode(hasSetTextAction()).performTextReplacement("")
            // The date is picked by its ISO text, yyyy-MM-dd, seven days back in the device's time
            // zone.
            rule.onNodeWithText(LocalDate.now(ZoneId.systemDefault()).minusDays(7).toString()).performClick()
            rule.waitUntil(5_000) { shown("上周说好去甲板看星星") }
            // Filtering on that date excludes all of today's messages.
            assertEquals(false, shown("第70条"))
            // The match is older than the chat's first page: the jump loads the window around it.
            rule.onNodeWithText("上周说好去甲板看星星").performClick()
            rule.onNodeWithText("跳转").performClick()
            // "回到最新消息" appears while the list shows an older window.
            rule.waitUntil(5_000) { shown("回到最新消息") }
            rule.onNodeWithText("上周说好去甲板看星星").assertExists()
            rule.onNodeWithText("回到最新消息").performClick()
            rule.waitUntil(5_000) { !shown("回到最新消息") && shown("第70条") }
            // After returning to the latest messages, no "回到底部" button is shown either.
            assertEquals(false, shown("回到底部"))
        }
    }

    @Test
    fun aListShownWithoutProgressiveRevealOpensAtItsLatestMessage() {
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        val messages = (1L..40L).map { ChatUiMessage(it, "我", Color.White, "第${it}句", it * 1000, true, "", "online", it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    // The list gets only 300 dp of height, so the forty messages cannot all show
                    // at once; the lambda ignores whatever the list reports.
                    Box(Modifier.height(300.dp)) { MessageList("s", messages, rememberLazyListState(), { _, _ -> }) }
                }
            }
            rule.waitUntil(5_000) { shown("第40句") }
            // The first message is off screen, so the list opened at its end.
            assertEquals(false, shown("第1句"))
        }
    }

    @Test
    fun anArchiveRestoresInPlaceOfTheCurrentChapter() {
        val session = amiyaSession()
        store(session, 1, "现在的进度", System.currentTimeMillis())
        // The archive holds one message as JSON, with id 5 and the text "存档里的话".
        val archived = """[{"id":5,"sessionId":"$session","senderName":"我","content":"存档里的话","timestamp":1000,"isMe":true}]"""
        // The row goes straight into chatArchivesQueries. Among its values, "一起看了夜景" and "offline"
        // are what the load is checked against later.
        koin.get<DatabaseWrapper>().database.chatArchivesQueries.insertArchive(
            "a1", session, "amiya", "夜景存档", "", "offline", archived, "一起看了夜景", "", "ready", 1000, 1000
        )
        openChat().use {
            menu("存档")
            rule.waitUntil(5_000) { shown("夜景存档") }
            rule.onNodeWithText("夜景存档").performClick()
            rule.onNodeWithText("读取").performClick()
            rule.waitUntil(5_000) { shown("存档里的话") }
            // Loading replaces the current chapter, so the message stored before it is no longer
            // shown.
            assertEquals(false, shown("现在的进度"))
            runBlocking {
                assertEquals("一起看了夜景", repo.getShortTermMemory(session)?.content)
                // The replaced progress is kept as a single history segment titled after the
                // archive.
                assertEquals("读取「夜景存档」前的旧进度", repo.getHistorySegments(session).single().title)
                // The session takes the archive's mode, "offline".
                assertEquals("offline", repo.getSession(session)?.mode)
            }
        }
    }

    @Test
    fun anArchiveSavedOnTheArchivesPageIsSummarisedAndLoadsBack() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        val session = amiyaSession()
        val now = System.currentTimeMillis()
        store(session, 1, "一起去甲板看星星", now)
        openChat().use {
            menu("存档")
            rule.waitUntil(5_000) { shown("保存当前篇章") }
            rule.onNodeWithText("保存当前篇章").performClick()
            // The first text field holds the archive's name.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("星空存档")
            rule.onNodeWithText("保存").performClick()
            // The stand-in's summary echoes the prompt, which carries the chapter's lines.
            rule.waitUntil(10_000) { shown("星空存档") && shown("收到：") && !shown("整理中") }
            // No archive is left pending once the summary is done.
            assertEquals(emptyList<Any>(), runBlocking { repo.getPendingChatArchives() })
            // A message stored after the save must not come back when the archive loads.
            store(session, 2, "存档之后的话", now + 1)
            rule.onNodeWithText("星空存档").performClick()
            rule.onNodeWithText("读取").performClick()
            // Loading restores the chapter as it was saved: its message returns and the later one
            // is gone.
            rule.waitUntil(5_000) { shown("一起去甲板看星星") && !shown("存档之后的话") }
        }
    }
}
