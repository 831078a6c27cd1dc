/*
 * Opens four memory pages from 发现 in MainActivity and checks each one against the repository. Data
 * is inserted through ChatRepository before launch. waitFor lets the UI go idle and then runs a
 * check that may suspend, so both screen text and stored rows can be polled. The tests delete a
 * global memory, write a diary through the chat model, edit an impression and open its chat, and
 * read message counts off the ranking.
 */
package com.obbevia.privatechat.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The memory pages, each opened from 发现: 全局记忆, 干员日记, 印象 and 排行. */
@RunWith(RobolectricTestRunner::class)
class MemoryPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Resolved from GlobalContext each time, so it is the same repository the app uses.
     */
    private val repo: ChatRepository get() = GlobalContext.get().get()

    private fun launch() {
        StartupPreferences(RuntimeEnvironment.getApplication()).mode = StartupMode.NEVER
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** 发现 lists more entries than a screen holds: scroll to [entry] first. */
    private fun openFromDiscover(entry: String) {
        click("发现")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
        click(entry)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * waitForIdle lets recompositions and pending work settle before each check, and runBlocking
     * lets the check call suspending repository methods.
     */
    private fun waitFor(check: suspend () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); runBlocking { check() } }

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Inserts a fact-typed memory created at 1. It is at level L1 and comes from a moment unless
     * the caller says otherwise.
     */
    private fun memory(ownerType: String, ownerId: String, content: String, level: MemoryLevel = MemoryLevel.L1, kind: MemorySourceKind = MemorySourceKind.MOMENT) =
        runBlocking { repo.memoryV2.insertMemoryItem(MemoryItem(ownerType = ownerType, ownerId = ownerId, memoryLevel = level, memoryType = "fact", sourceKind = kind, content = content, createdAt = 1)) }

    @Test
    fun aGlobalMemoryOpenedFromDiscoverIsDeleted() {
        // Stored under owner public/public, which the 全局记忆 page must list.
        memory("public", "public", "阿米娅发了动态：今天的罗德岛下雨了")
        launch()
        openFromDiscover("全局记忆")
        waitForText("今天的罗德岛下雨了")
        rule.onNodeWithContentDescription("删除记忆").performClick()
        click("删除")
        // The deletion is checked in storage first, then the page must fall back to its empty
        // text.
        waitFor { repo.memoryV2.getMemoryItemsByOwner("public", "public").isEmpty() }
        waitForText("暂无全局记忆")
    }

    @Test
    fun aDiaryIsWrittenThroughTheModelFromDiscover() = ChatApiStandIn().use { standIn ->
        GlobalContext.get().get<SettingsRepository>().apply {
            putString("provider", "custom")
            putString("custom_url", standIn.chatUrl)
            putString("api_key", "key")
        }
        launch()
        openFromDiscover("干员日记")
        waitForText("阿米娅")
        click("阿米娅")
        click("让阿米娅写今天的日记")
        // The stand-in answers with the diary prompt it was sent.
        waitForText("收到：你是阿米娅")
        // Exactly one diary exists, and it was written for amiya.
        val diary = runBlocking { repo.diaries.getAllDiaries() }.single()
        assertEquals("amiya", diary.operatorId)
        // Saving the diary also queues one pending memory source, which refers to it as diary_
        // followed by its id.
        assertEquals("diary_${diary.id}", runBlocking { repo.memoryV2.getPendingSources(Long.MAX_VALUE, 10) }.single().sourceRefId)
    }

    @Test
    fun anImpressionIsEditedAndItsNameOpensTheChat() {
        memory("operator", "amiya", "博士总是熬夜工作", MemoryLevel.L3, MemorySourceKind.PRIVATE_CHAT)
        launch()
        openFromDiscover("干员印象")
        waitForText("博士总是熬夜工作")
        rule.onNodeWithContentDescription("编辑印象").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("博士最近按时休息了")
        click("保存")
        // The edit replaces the content of the single stored item instead of adding another item.
        waitFor { repo.memoryV2.getMemoryItemsByOwner("operator", "amiya").single().content == "博士最近按时休息了" }
        waitForText("博士最近按时休息了")
        click("阿米娅")
        // The 看穿眼镜 button is taken as the sign that the chat screen has opened.
        waitFor { rule.onAllNodesWithContentDescription("看穿眼镜").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRankingCountsEachOperatorsMessagesAndARowOpensTheChat() {
        runBlocking {
            // Four messages in session s, all at timestamp 1: two from 阿米娅, one from 凯尔希, and one
            // from 博士 marked as the user's own.
            listOf("阿米娅", "阿米娅", "凯尔希", "博士").forEachIndexed { i, name ->
                repo.sendMessage("s", ChatMessage(100L + i, "s", senderName = name, content = "消息$i", timestamp = 1, isMe = name == "博士"))
            }
        }
        launch()
        openFromDiscover("干员排行")
        waitForText("2 条")
        // onNodeWithText needs exactly one match, so only 凯尔希 shows 1 条 and the user's own message
        // from 博士 is not ranked.
        rule.onNodeWithText("1 条").assertExists()
        // Old messages leave the last-week board.
        click("近7天")
        // Timestamp 1 is far older than seven days, so the weekly board is empty.
        waitForText("还没有聊天记录")
        click("总榜")
        waitForText("凯尔希")
        click("凯尔希")
        waitFor { rule.onAllNodesWithContentDescription("看穿眼镜").fetchSemanticsNodes().isNotEmpty() }
    }
}
