/*
 * Drives the settings pages of MainActivity under Robolectric and reads each saved value back
 * where it is consumed: a chat request's system prompt, a settings key, a database row, a theme
 * token or another page's text. Each test goes through open, which sets the startup mode, launches
 * the activity and walks home → 设置 → the named row; `use` closes the returned scenario. Model
 * traffic goes either to KeyCheckingModel, a loopback HTTP server that answers 401 to any key but
 * "key", or to the ChatApiStandIn and VoiceApiStandIn stubs. chatTurn runs one private reply turn
 * without the UI, so the captured system prompt shows what a page saved.
 */
package com.obbevia.privatechat.ui.settings

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.automation.DailyContentScheduler
import com.obbevia.privatechat.data.PromptPlaceholderRegistry
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportService
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.stubs.VoiceApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.ui.theme.AppearanceSkin
import com.obbevia.privatechat.ui.theme.currentAppearanceSkin
import com.obbevia.privatechat.useChatModel
import com.obbevia.privatechat.viewmodel.ChatViewModel
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A chat model that checks its key as a provider does: a request with any key but "key" gets a 401,
 * any other gets one fixed reply. It keeps each request body.
 */
private class KeyCheckingModel : AutoCloseable {
    /**
     * The server's handler thread appends to this list while the test thread reads it, hence the
     * copy-on-write list; lastSystemPrompt reads the last element and throws if no request has
     * arrived.
     */
    val bodies = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS choose a free loopback port, which url reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            // Only the exact header "Bearer key" passes; a missing header gives null, fails the
            // comparison and gets the 401.
            val allowed = exchange.requestHeaders.getFirst("Authorization") == "Bearer key"
            // The assistant content is itself a JSON string with a dialogue field, escaped inside
            // the choices envelope.
            val reply = if (allowed) """{"choices":[{"index":0,"message":{"role":"assistant","content":"{\"dialogue\":\"在的\"}"}}]}"""
            else """{"error":{"message":"Incorrect API key"}}"""
            val bytes = reply.encodeToByteArray()
            // The length sent is the UTF-8 byte count rather than the character count, because the
            // reply holds Chinese text.
            exchange.sendResponseHeaders(if (allowed) 200 else 401, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // start runs inside apply, so the server is listening before anyone can read url.
        start()
    }
    /**
     * Every path a caller appends after "/v1" still lands in the single "/" context.
     */
    val url get() = "http://127.0.0.1:${server.address.port}/v1"

    /** The system prompt of the last request. */
    val lastSystemPrompt get() = Json.parseToJsonElement(bodies.last()).jsonObject["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content

    /**
     * stop(0) returns without waiting for exchanges that are still open.
     */
    override fun close() = server.stop(0)
}

/** The pages of 设置 opened from the home screen; what each saves is read back where it is used. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * The get: target puts the annotation on the getter, as JUnit needs for Kotlin properties; the
     * rule is empty because open launches the activity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, not stored vals, so each access asks the Koin context that is current at
     * that moment.
     */
    private val koin get() = GlobalContext.get()
    private val settings get() = koin.get<SettingsRepository>()
    private val repository get() = koin.get<ChatRepository>()

    /**
     * This matches on a substring and returns false instead of failing when no node holds the
     * text, unlike onNodeWithText.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Home → 设置 → [row]. */
    private fun open(row: String): ActivityScenario<MainActivity> {
        // This is stored before launch so the activity reads it when it starts.
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        return ActivityScenario.launch(MainActivity::class.java).also {
            // onNodeWithText needs exactly one match, so a second "设置" node on the home screen
            // would fail this step.
            rule.onNodeWithText("设置").performClick()
            // The page's row may lie below the visible part of the list, so it is scrolled into
            // view before the click.
            rule.onNodeWithText(row).performScrollTo().performClick()
        }
    }

    /** One private reply turn with 阿米娅, as a sent message runs it. */
    private fun chatTurn() = runBlocking {
        // An existing private session with "amiya" is reused; otherwise one is created.
        val session = repository.getOrCreateSession("amiya", "阿米娅", "")
        val message = ChatMessage(id = repository.getNextMessageId(), sessionId = session.id, senderName = "我", content = "在吗", isMe = true)
        val turn = ReplyTurn("t1", session.id, "private", "manual", message.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0)
        // The message and its reply turn are saved together, so runReplyTurn can find "t1".
        repository.sendMessageAndCreateReplyTurn(session.id, message, turn)
        // The view model gets the runBlocking scope, so runBlocking waits for any coroutines it
        // launches; a false result fails the test.
        assertTrue(ChatViewModel(repository, koin.get(), koin.get(), this).runReplyTurn("t1"))
    }

    /** The system prompts of the requests [standIn] received, oldest first. */
    private fun systemPrompts(standIn: ChatApiStandIn) =
        standIn.chatRequests.toList().map { it["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content }

    /**
     * On the profile page the first text field is the nickname and the second the gender, by
     * on-screen order. The gender is read from the "user_gender" key and the nickname from the
     * next system prompt.
     */
    @Test
    fun aNewNicknameIsWhatTheNextChatRequestCallsTheUser(): Unit = KeyCheckingModel().use { model ->
        settings.useChatModel(model.url + "/chat/completions")
        open("个人资料").use {
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextReplacement("可露希尔的朋友")
            fields[1].performTextReplacement("男")
            rule.onNodeWithText("保存").performScrollTo().performClick()
            assertEquals("男", settings.getString("user_gender", ""))
            chatTurn()
            assertTrue(model.lastSystemPrompt, "正在和可露希尔的朋友私聊" in model.lastSystemPrompt)
        }
    }

    /**
     * An unknown placeholder raises the registry's warning; once the text is corrected the warning
     * is gone, and the saved template is filled in at the head of the next system prompt.
     */
    @Test
    fun aPromptTemplateWarnsOfAnUnsupportedPlaceholderAndTheGoodOneIsUsed(): Unit = KeyCheckingModel().use { model ->
        settings.useChatModel(model.url + "/chat/completions")
        open("提示词模板").use {
            val field = rule.onNode(hasSetTextAction())
            field.performTextReplacement("你是{{OPERATOR_NAME}}，{{NO_SUCH_KEY}}")
            rule.onNodeWithText(PromptPlaceholderRegistry.unsupportedWarning("NO_SUCH_KEY")).assertExists()
            field.performTextReplacement("你是{{OPERATOR_NAME}}，陪{{USER_NAME}}值夜班。")
            // After the replacement, no node may still hold the warning's phrase.
            assertTrue(!shown("当前不会自动替换"))
            rule.onNodeWithText("保存").performScrollTo().performClick()
            chatTurn()
            // No nickname is saved in this test, so USER_NAME comes out as 博士; the template line
            // is followed by a newline.
            assertTrue(model.lastSystemPrompt, model.lastSystemPrompt.startsWith("你是阿米娅，陪博士值夜班。\n"))
        }
    }

    /**
     * An L3 impression and an imported book assigned to amiya feed the LONG_TERM_IMPRESSION and
     * __KNOWLEDGE_BASE_CONTEXT placeholders of a saved private template.
     */
    @Test
    fun aSavedPrivateTemplateCarriesTheImpressionAndTheKnowledgeBaseMaterial(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            repository.insertMemoryItem(
                MemoryItem(ownerType = "operator", ownerId = "amiya", memoryLevel = MemoryLevel.L3, memoryType = "impression", sourceKind = MemorySourceKind.PRIVATE_CHAT, content = "博士总是熬夜")
            )
            // importBook's callback completes this deferred; awaiting it after the assignment
            // keeps the chat turn from running before indexing ends.
            val indexed = CompletableDeferred<Unit>()
            val kb = koin.get<KnowledgeBaseImportService>().importBook("值班手册", "# 暗号\n博士说在吗，就答在的。") { indexed.complete(Unit) }
            repository.knowledgeBases.replaceAssignments("amiya", listOf(OperatorKnowledgeBaseAssignment("amiya", kb.id)))
            indexed.await()
        }
        open("提示词模板").use {
            rule.onNode(hasSetTextAction()).performTextReplacement("印象：{{LONG_TERM_IMPRESSION}}\n资料：{{__KNOWLEDGE_BASE_CONTEXT}}")
            rule.onNodeWithText("保存").performScrollTo().performClick()
            chatTurn()
            val system = systemPrompts(standIn).first { it.startsWith("印象：") }
            // The expected text shows the material as the book title in 《》 followed by the heading
            // text without its "# " marker, then the body line.
            assertTrue(system, system.startsWith("印象：博士总是熬夜\n资料：《值班手册》暗号\n博士说在吗，就答在的。\n"))
        }
    }

    /**
     * The group tab's template is saved, then a message is sent in the group from the UI; the
     * group request's system prompt must hold the filled-in template.
     */
    @Test
    fun aSavedGroupTemplateIsWhatTheGroupRequestCarries(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            repository.insertOperator(Operator("amiya", "阿米娅"))
            repository.insertOperator(Operator("kaltsit", "凯尔希"))
            // members lists operator ids separated by commas; both were inserted above.
            repository.insertSession(ChatSession("group_t", "group_t", "火锅小队", lastMessage = "出发", lastTime = System.currentTimeMillis(), members = "amiya,kaltsit"))
        }
        open("提示词模板").use {
            // The 群聊 tab is chosen before editing, so the text field found is the group template.
            rule.onNodeWithText("群聊").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("{{GROUP_NAME}}的{{MEMBER_NAMES}}在聊天，{{USER_NAME}}说：{{USER_MESSAGE}}")
            rule.onNodeWithText("保存").performScrollTo().performClick()
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("会话").performClick()
            rule.onNodeWithText("火锅小队").performClick()
            // waitForIdle runs inside the condition so the UI settles between checks, until the
            // input hint appears or 10 s pass.
            rule.waitUntil(10_000) { rule.waitForIdle(); shown("在火锅小队里说点什么") }
            rule.onNode(hasSetTextAction()).performTextInput("今晚吃火锅吗")
            rule.onNodeWithContentDescription("发送").performClick()
            // The group request is recognised by the "你在群聊" opening of its system prompt, ahead of
            // the template text.
            rule.waitUntil(20_000) { rule.waitForIdle(); systemPrompts(standIn).any { it.startsWith("你在群聊") } }
            val system = systemPrompts(standIn).first { it.startsWith("你在群聊") }
            // Member names are joined with "、" in the order of the members field.
            assertTrue(system, "火锅小队的阿米娅、凯尔希在聊天，博士说：今晚吃火锅吗" in system)
        }
    }

    @Test
    fun aPermissionSwitchedOnThePageIsReadBackFromTheSettings() {
        // Past the first start's steps that set the permissions, so the switches start at their defaults.
        settings.putBoolean("proactive_default_on_v1", true)
        settings.putBoolean("permissions_initialized", true)
        runBlocking {
            repository.insertOperator(Operator("tester", "测试干员"))
            // Refreshing the shared state makes the new operator appear in the page's list.
            koin.get<AppStateHolder>().refreshOperators(repository.getAllOperatorsSync())
        }
        open("干员权限").use {
            // This turns the idle proactive chat switch on from its default.
            rule.onNodeWithText("空闲时主动聊天").performClick()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("测试干员"))
            // Clicking the operator's row switches its dynamic-post permission off, as the
            // assertion reads back.
            rule.onNodeWithText("测试干员").performClick()
            assertEquals(true, settings.idleProactiveChatEnabled)
            assertEquals(false, settings.getOperatorDynPermission("tester"))
        }
    }

    /**
     * Three operators may post, and the slider sets a target of 2; the plan for the next cycle
     * must schedule moments for exactly two of them.
     */
    @Test
    fun theDailyMomentTargetSetOnThePermissionsPageIsTheNumberOfMomentsInTheNextPlan() {
        // Past the first start's step that sets the permissions: every operator may post.
        settings.putBoolean("permissions_initialized", true)
        runBlocking { listOf("夜莺", "闪灵", "临光").forEach { repository.insertOperator(Operator(it, it)) } }
        open("干员权限").use {
            // The slider is the node that defines the SetProgress action, and calling its lambda
            // with 2f sets the value to 2.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            rule.onNodeWithText("每日动态数：2 条").assertExists()
            val zone = ZoneId.of("Asia/Shanghai")
            // This is the start of the next calendar day in that zone plus 60 000 ms, so one
            // minute after midnight, well inside the next cycle.
            val tomorrow = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() + 60_000L
            // The cycle id comes from the same timestamp as the plan, so the delivery keys built
            // below match the ones the plan writes.
            val cycle = DailyContentScheduler.cycleId(tomorrow)
            runBlocking {
                DailyContentScheduler.ensureTodayPlanSuspending(ApplicationProvider.getApplicationContext(), repository, settings, tomorrow)
                // Each operator's moment delivery key is "$cycle-moment-$id"; with 3 operators and
                // a target of 2, exactly 2 keys must exist.
                assertEquals(2, repository.getAllOperatorsSync().count { repository.dailyDeliveries.exists("$cycle-moment-${it.id}") })
            }
        }
    }

    /**
     * With private-chat memory switched off, a queued private source is not processed and keeps a
     * reason in its row.
     */
    @Test
    fun aMemorySourceSwitchedOffOnTheStoryPageLeavesThatChatsQueuePaused() {
        open("剧情设置").use {
            rule.onNodeWithText("私聊记忆生成").performScrollTo().performClick()
            runBlocking {
                val session = repository.getOrCreateSession("amiya", "阿米娅", "")
                val now = System.currentTimeMillis()
                repository.memoryV2.enqueueSource(MemorySourceKind.PRIVATE_CHAT, "operator", "amiya", "${session.id}:epoch0:1-2", "我：我喜欢热可可", now, now)
                // The retry reports 0 sources processed.
                assertEquals(0, MemoryV2Pipeline(repository, settings, koin.get()).retryPendingSources())
            }
            // executeAsOne fails unless exactly one pending row comes back.
            val row = koin.get<DatabaseWrapper>().database.memorySourceQueueQueries.getPendingMemorySources(Long.MAX_VALUE, Long.MAX_VALUE, -1).executeAsOne()
            // The row stays "pending" instead of failing, and its last error names the
            // switched-off source.
            assertEquals(listOf("pending", "该来源的记忆生成已关闭"), listOf(row.status, row.lastError))
        }
    }

    @Test
    fun aSkinChosenAppliesAtOnceAndIsSaved() {
        open("外观设置").use {
            // The global skin changes on the click itself, before anything is saved.
            rule.onNodeWithText("白天").performClick()
            assertEquals(AppearanceSkin.Light, currentAppearanceSkin)
            rule.onNodeWithText("黑夜模式").performClick()
            assertEquals(AppearanceSkin.Dark, currentAppearanceSkin)
            // The saved value is the enum name.
            assertEquals("Dark", settings.getString("appearance_skin", ""))
        }
    }

    @Test
    fun aVectorModelTestGoesThroughTheStandInAndAWrongKeyIsReported(): Unit = ChatApiStandIn().use { standIn ->
        KeyCheckingModel().use { model ->
            settings.useChatModel(standIn.chatUrl)
            val standInUrl = "http://127.0.0.1:${standIn.port}/v1/embeddings"
            mapOf("vector_provider_mode" to "remote", "vector_base_url" to standInUrl, "vector_model_name" to "embed", "vector_api_key" to "wrong")
                .forEach { (key, value) -> settings.putString(key, value) }
            open("模型设置").use {
                rule.onNodeWithText("测试向量").performScrollTo().performClick()
                rule.waitUntil(10_000) { shown("✅ 向量可用（256 维）") }
                // The stand-in takes any key; a provider that checks it refuses this one.
                rule.onNodeWithText(standInUrl).performTextReplacement(model.url + "/embeddings")
                rule.onNodeWithText("测试向量").performClick()
                rule.waitUntil(10_000) { shown("❌ 测试失败：向量模型请求失败（401）") }
                rule.onNodeWithText("保存").performScrollTo().performClick()
                // Saving stores the address even though its last test failed.
                assertEquals(model.url + "/embeddings", settings.vectorBaseUrl)
            }
        }
    }

    /**
     * An ASR address and model saved on the model page are used by a voice call opened from the
     * chat menu; the call succeeds when the chat model's echo of the recognised text appears.
     */
    @Test
    fun aSpeechRecognitionAddressSavedOnTheModelPageLetsAVoiceCallFromAChatAnswer(): Unit = ChatApiStandIn().use { chat ->
        VoiceApiStandIn().use { voice ->
            settings.useChatModel(chat.chatUrl)
            settings.putString("tts_base_url", voice.ttsUrl)
            settings.putString("tts_model_name", "speech")
            runBlocking {
                repository.insertOperator(Operator("w", "W", voiceName = "w_voice"))
                repository.getOrCreateSession("w", "W", "")
            }
            // The call needs microphone permission, so it is granted on the Robolectric
            // application.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // A microphone that hears 100 ms of sound per read, and a player whose audio ends at once.
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    /**
                     * Each read blocks 100 ms and reports the whole requested size as read,
                     * leaving the buffer as it was.
                     */
                    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                        Thread.sleep(100)
                        return sizeInBytes
                    }
                }
            }
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
            open("模型设置").use {
                rule.onNodeWithText("wss://…").performScrollTo().performTextReplacement(voice.asrUrl)
                rule.onNodeWithText("实时识别模型").performScrollTo().performTextReplacement("asr")
                rule.onNodeWithText("保存").performScrollTo().performClick()
                rule.onNodeWithContentDescription("返回").performClick()
                rule.onNodeWithText("会话").performClick()
                rule.onNodeWithText("W").performClick()
                rule.waitUntil(5_000) { shown("和W说点什么") }
                rule.onNodeWithContentDescription("菜单").performClick()
                rule.onNodeWithText("语音通话").performClick()
                rule.waitUntil(10_000) { shown("说话") }
                rule.onNodeWithText("说话").performClick()
                // 300 ms covers about three 100 ms microphone reads before speech is ended.
                Thread.sleep(300)
                rule.onNodeWithText("说完了").performClick()
                rule.waitUntil(20_000) { shown("收到：这是一段") }
            }
        }
    }

    /**
     * After one chat turn, the private-chat token counts saved under the usage keys show on the
     * statistics page as input, output and their sum.
     */
    @Test
    fun theTokensOfAChatShowOnTheStatisticsPage(): Unit = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        chatTurn()
        val input = settings.getLong("token_usage_in_private", 0L)
        val output = settings.getLong("token_usage_out_private", 0L)
        // Both counts must be above zero, so the page cannot pass on default zeros.
        assertTrue(input > 0 && output > 0)
        open("用量统计").use {
            rule.onNodeWithText("私聊").assertExists()
            rule.onNodeWithText("输入 $input · 输出 $output").assertExists()
            rule.onNodeWithText("累计约 ${input + output} tokens").assertExists()
        }
    }

    /**
     * The contact tab of the credits page opens, and after going back the story page opens from
     * the same list.
     */
    @Test
    fun theCreditsAndStoryPagesOpenFromTheList() {
        open("感谢名单与联系方式").use {
            rule.onNodeWithText("联系方式").performClick()
            assertTrue(shown("客服小罗"))
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("剧情设置").performScrollTo().performClick()
            // The expected text is built from the current setting, so the check holds whatever the
            // default round count is.
            rule.onNodeWithText("私聊上下文轮数：${settings.privateContextRounds} 轮").assertExists()
        }
    }
}
