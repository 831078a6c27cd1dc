/*
 * Covers the knowledge-base pages through MainActivity under Robolectric, using services from the
 * app's Koin graph. newBase creates and names a base and waits for its pending state. pick answers
 * the import picker with a file whose content the test sets, or with a deleted file. importedBase
 * imports two headed chapters and waits until the base is ready. The tests check that a private
 * reply sends the matching chapter to a loopback model, and that edited or disabled chunks change
 * what KnowledgeBaseContextBuilder.forOperator returns. They also cover renaming, and the refusal
 * messages for empty or unreadable files.
 */
package com.obbevia.privatechat.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.ChatViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The knowledge-base pages as a user meets them from 设置, with the services of the app's Koin graph. */
@RunWith(RobolectricTestRunner::class)
class KnowledgeBaseScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repo get() = GlobalContext.get().get<ChatRepository>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** From 设置 to the page of a new base named [name]. */
    private fun newBase(name: String) {
        rule.waitForIdle()
        if (shown("跳过")) rule.onNodeWithText("跳过").performClick()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("知识库").performScrollTo().performClick()
        rule.onNodeWithText("新建知识库").performClick()
        // The new-base dialog's only text field takes the name.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        rule.onNodeWithText("创建").performClick()
        rule.waitUntil(5_000) { shown("状态：待导入") }
    }

    /** Taps 导入文本 and answers the system picker with a file holding [text] (none when null). */
    private fun pick(text: String?) {
        rule.onNodeWithText("导入文本").performClick()
        // With null the file is deleted, so the picker returns a Uri that cannot be read.
        val file = File(rule.activity.filesDir, "book.txt").apply { if (text == null) delete() else writeText(text) }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker with RESULT_OK and the file's Uri.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** A new base with the two chapters imported and indexed. */
    private fun importedBase() {
        newBase("设定集")
        // Two headings, so the preview is expected to show two chunks.
        pick("# 第一章 罗德岛\n罗德岛是一艘移动的陆行舰。\n\n# 第二章 龙门\n龙门币是龙门通行的货币。")
        rule.waitUntil(5_000) { shown("共 2 块") }
        // Confirms the preview; the base is ready only once indexing has finished.
        rule.onNodeWithText("导入").performClick()
        rule.waitUntil(10_000) { shown("状态：已就绪") }
    }

    @Test
    fun aBaseMadeAndImportedFromSettingsIsReadInThePrivateRepliesOfTheOperatorsItIsAttachedTo() {
        importedBase()
        // single() requires that this base is the only one.
        val kbId = runBlocking { repo.knowledgeBases.getAll().single().id }
        // The new base went to every operator there was; one that came after is attached on the roles page.
        runBlocking {
            val operators = repo.getAllOperatorsSync()
            // Every operator present at creation must have an assignment to the new base.
            assertTrue(operators.isNotEmpty() && operators.all { op -> repo.knowledgeBases.getAssignments(op.id).any { it.knowledgeBaseId == kbId } })
            // Added after the base, so it has no assignment until one is made on the page.
            repo.insertOperator(Operator("w", "新来的干员"))
        }
        rule.onNodeWithText("分配干员").performClick()
        // The page reads the operators once it is shown.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("新来的干员", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The name is looked up in the unmerged tree, where it sits as its own node; scrolling to
        // it and tapping it assigns the base.
        rule.onNodeWithText("新来的干员", useUnmergedTree = true).performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { repo.knowledgeBases.getAssignments("w").isNotEmpty() } }

        val requests = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port, read back below through model.address.
        // The handler records each request body and answers with a chat-completion body whose
        // content is a JSON string holding the dialogue.
        val model = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        model.createContext("/") { exchange ->
            requests += exchange.requestBody.readBytes().decodeToString()
            val body = """{"choices":[{"index":0,"message":{"role":"assistant","content":"{\"dialogue\":\"在的\"}"}}]}""".encodeToByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        model.start()
        val settings = GlobalContext.get().get<SettingsRepository>()
        // Points the custom provider at the loopback server, with a key set.
        settings.putString("provider", "custom")
        settings.putString("custom_url", "http://127.0.0.1:${model.address.port}/v1/chat/completions")
        settings.putString("api_key", "key")
        try {
            runBlocking {
                val session = repo.getOrCreateSession("w", "新来的干员", "")
                val said = ChatMessage(id = repo.getNextMessageId(), sessionId = session.id, senderName = "我", content = "龙门币在哪里用？", isMe = true)
                repo.sendMessageAndCreateReplyTurn(
                    session.id, said,
                    ReplyTurn("t1", session.id, "private", "manual", said.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0)
                )
                // Runs the reply turn, which must send a request to the loopback server.
                assertTrue(ChatViewModel(repo, settings, GlobalContext.get().get(), this).runReplyTurn("t1"))
            }
        } finally {
            // Stopped in finally, so the server does not outlive a failing reply.
            model.stop(0)
        }
        // The request body is JSON, so newlines show up as escaped \n. The question about 龙门币 must
        // pull in the second chapter, prefixed by the base and chapter names. The request itself
        // becomes the failure message.
        assertTrue(requests.first(), requests.first().contains("【相关资料】\\n《设定集》第二章 龙门\\n龙门币是龙门通行的货币。"))
    }

    @Test
    fun aChunkEditedOnTheChunksPageIsIndexedAgain() {
        importedBase()
        rule.onNodeWithText("查看分块").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("编辑").fetchSemanticsNodes().size >= 2 }
        // The second edit button belongs to the second chunk, the 龙门 chapter.
        rule.onAllNodesWithText("编辑")[1].performClick()
        rule.onNode(hasSetTextAction() and hasText("龙门币", substring = true)).performTextReplacement("龙门近卫局的局长是陈。")
        rule.onNodeWithText("保存").performClick()
        // The edited chunk now waits for indexing, counted as one.
        rule.waitUntil(5_000) { shown("重新索引（1）") }
        rule.onNodeWithText("重新索引（1）").performClick()
        rule.waitUntil(5_000) { shown("已重新索引 1 块") }
        // After reindexing, no chunk may be left marked as waiting.
        rule.onNodeWithText("待索引").assertDoesNotExist()
        // The operator amiya is expected to hold the base from creation. The answer must be
        // exactly the edited chunk with its heading, with the old text gone.
        val found = runBlocking {
            GlobalContext.get().get<KnowledgeBaseContextBuilder>()
                .forOperator("amiya", "近卫局的局长是谁", 1, 200, setOf("local"), 5_000, 5_000, 10_000)
        }
        assertEquals("《设定集》第二章 龙门\n龙门近卫局的局长是陈。", found)
    }

    @Test
    fun aChunkTurnedOffOnTheChunksPageIsFoundNoMoreAndOnAgainWaitsForIndexing() {
        importedBase()
        rule.onNodeWithText("查看分块").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size >= 2 }
        // The second toggle switches off the 龙门 chapter's chunk.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("已停用") }
        val found = runBlocking {
            GlobalContext.get().get<KnowledgeBaseContextBuilder>()
                .forOperator("amiya", "龙门币在哪里用？", 1, 200, setOf("local"), 5_000, 5_000, 10_000)
        }
        // orEmpty treats a null result as empty text; either way the disabled chunk's text must
        // not be returned.
        assertFalse(found.orEmpty().contains("龙门币"))
        // Turning the chunk back on puts it in the reindex queue again.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(5_000) { shown("重新索引（1）") }
    }

    @Test
    fun aBaseRenamedInTheEditorIsListedAndOpenedUnderItsNewName() {
        newBase("空书")
        rule.onNodeWithText("编辑").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("空书")).fetchSemanticsNodes().isNotEmpty() }
        // Replaces the name in the editor's only text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("旧书")
        rule.onNodeWithText("保存").performClick()
        // Back on the base's page, under the new name.
        rule.waitUntil(5_000) { shown("状态：待导入") && shown("旧书") }
        // Back to the list, where the base must show under its new name and still open.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("旧书").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("旧书").performClick()
        rule.waitUntil(5_000) { shown("状态：待导入") }
    }

    @Test
    fun anEmptyOrUnreadableFileIsRefusedWithItsMessage() {
        newBase("空书")
        // Whitespace-only text has no body to import and is refused with that message.
        pick(" \n\n  \n")
        rule.waitUntil(5_000) { shown("无法导入：没有可导入的正文") }
        // A deleted file cannot be read, which gets a different message.
        pick(null)
        rule.waitUntil(5_000) { shown("无法读取文件") }
        // Both refusals leave the base pending with no import preview.
        rule.onNodeWithText("状态：待导入").assertExists()
        rule.onNodeWithText("导入预览").assertDoesNotExist()
    }
}
