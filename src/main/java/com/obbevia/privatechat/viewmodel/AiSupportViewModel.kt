/*
 * Runs a support chat whose transcript lives in settings. Each question is appended to that
 * transcript, and a coroutine in the injected scope builds a prompt from a system prompt, recent
 * error-free history and an optional image description. The reply is then appended, or the
 * question is marked failed. Every change reloads the latest saved list while holding a lock on
 * settings, and messages updates only after the commit succeeds. A gate token, the loading flag
 * and askingId link the pending request to cancelRequest, so a stale result is dropped.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.obbevia.privatechat.shared.data.ReplyTurnRepository
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.modelgateway.VisionAnalyzeRequest
import com.obbevia.privatechat.shared.modelgateway.VisionGateway
import com.obbevia.privatechat.shared.modelgateway.hasVisionConfiguration
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.shared.settings.AgentProfile
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.support.SupportImageException
import com.obbevia.privatechat.ui.support.SupportRequestGate
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 客服页：客服代理借用户配置的对话模型回答问题（带图片时先经看图模型识别），并可随回复发龙门币红包。
 * 对话记录保存在设置的 support_transcript 中，每次改动都在最新保存的记录上做、连同余额变动一起提交；
 * 请求放在应用作用域里，离开页面后回复仍会记下。
 */
class AiSupportViewModel(
    application: Application,
    private val settings: SettingsRepository,
    private val appState: AppStateHolder,
    private val sharedUtils: SharedUtils,
    private val aiService: AIService,
    private val visionGateway: VisionGateway,
    private val replyTurns: ReplyTurnRepository,
    private val scope: CoroutineScope,
) : AndroidViewModel(application) {
    /**
     * Read from storage at construction; an unreadable or malformed transcript gives an empty
     * list.
     */
    private val _messages = mutableStateOf(load())
    val messages: State<List<AiSupportMessage>> = _messages

    /** 当前接待的客服代理。 */
    val currentAgent: State<AgentProfile> = mutableStateOf(DEFAULT_AGENT)

    /** 有问题正在等待回复，此时可以 [cancelRequest]。 */
    private val _loading = mutableStateOf(false)

    private val gate = SupportRequestGate()
    private var request: Job? = null
    /**
     * Holds the id of the question awaiting a reply, so cancelRequest knows which message to mark.
     */
    private var askingId = -1L

    fun greeting(): String = "博士您好，我是${currentAgent.value.name}。使用中遇到问题可以直接问我，也可以发截图给我看。"

    /**
     * 记下问题并开始请求回复；问题与图片都为空、上一个问题还在等待或记录没能保存时返回 false。
     * [imageForModel] 是交给看图模型的图片数据，有 [imageUri] 而没有它时按图片失败处理。
     */
    fun ask(question: String, imageUri: String, imageForModel: String?): Boolean {
        val text = question.trim()
        // && binds tighter than ||, so the call is refused when both text and image are empty, or
        // whenever a request is already loading.
        if (text.isEmpty() && imageUri.isBlank() || _loading.value) return false
        val asked = synchronized(settings) {
            val list = load()
            // The question is committed before any network call; if the commit fails, takeIf
            // yields null and ask returns false without launching.
            AiSupportMessage(nextId(list), "user", text, imageUri).takeIf { save(list + it) }
        } ?: return false
        // The token taken here is checked after the answer arrives; cancelRequest invalidates the
        // gate in between.
        val token = gate.begin()
        askingId = asked.id
        _loading.value = true
        request = scope.launch(Dispatchers.Main) {
            // runCatching also captures CancellationException, so a cancelled job still reaches
            // the gate check with a failed result.
            val result = runCatching { answer(asked, imageForModel) }
            if (!gate.isCurrent(token)) return@launch
            _loading.value = false
            result.exceptionOrNull()?.let { DebugLogger.log("Support/Ask", "回复失败：${it.message}") }
            synchronized(settings) {
                val list = load()
                // A reply carries id 0 until here, where it gets the next id of the freshly loaded
                // list (max id 7 gives 8); on failure only the user message with asked.id gets the
                // error text.
                save(result.fold({ list + it.copy(id = nextId(list)) }, { markFailed(list, asked.id, failureText(it)) }))
            }
        }
        return true
    }

    /** 放弃正在等待的回复；那个问题标为已取消，可以取回重新编辑。 */
    fun cancelRequest() {
        // Returns early when nothing is pending, so a second call does not overwrite an existing
        // error.
        if (!_loading.value) return
        gate.invalidate()
        request?.cancel()
        _loading.value = false
        synchronized(settings) { save(markFailed(load(), askingId, "已取消")) }
    }

    /** 领取红包，余额与领取标记一起提交；返回到账的龙门币，已领过、没有红包或没能保存时为 0。 */
    fun claimRedPacket(id: Long): Int = synchronized(settings) {
        val list = load()
        // A missing message, an already claimed packet or a zero packet all give 0, and nothing is
        // saved.
        val packet = list.find { it.id == id && !it.redPacketClaimed }?.redPacket ?: 0
        if (packet <= 0) return 0
        val claimed = list.map { if (it.id == id) it.copy(redPacketClaimed = true) else it }
        // The balance and the claimed flag go through one commit (balance 50 plus packet 30
        // commits 80); if that commit fails, 0 is returned and messages stays unchanged.
        if (save(claimed, mapOf("lmb" to settings.lmb + packet))) packet else 0
    }

    /** 没有得到回复的问题的文字与图片 URI；其他消息为 null。 */
    fun failedQuestionDraft(id: Long): Pair<String, String>? =
        _messages.value.find { it.id == id && it.role == "user" && it.error.isNotEmpty() }?.let { it.text to it.imageUri }

    private suspend fun answer(asked: AiSupportMessage, imageForModel: String?): AiSupportMessage {
        // A configuration problem throws before any image analysis or chat call and becomes the
        // question's failure text.
        sharedUtils.chatConfigurationError()?.let { throw IllegalStateException(it) }
        val image = if (asked.imageUri.isBlank()) "" else "\n【博士发来的图片】${describe(imageForModel)}"
        // Uses only earlier, non-failed messages, up to the last 20; cancelled or failed questions
        // and their text never reach the model.
        val history = _messages.value.filter { it.id < asked.id && it.error.isEmpty() }.takeLast(HISTORY_SIZE)
        val prompt = listOf(AiMessage("system", systemPrompt())) + history.map { AiMessage(it.role, it.text) } +
            AiMessage("user", asked.text + image)
        val raw = sharedUtils.chat(prompt, REQUEST_TYPE)
        sharedUtils.trackTokens(REQUEST_TYPE, prompt, raw)
        // 回复应为 {"dialogue", "redPacket"}；不是这个形状时整段作为回复、不发红包
        val reply = runCatching { Json.parseToJsonElement(aiService.cleanJson(raw)).jsonObject }.getOrNull()
        // If the cleaned text is not a JSON object, or dialogue is missing or not a primitive, the
        // whole trimmed raw reply is used instead.
        val text = runCatching { reply?.get("dialogue")?.jsonPrimitive?.contentOrNull }.getOrNull() ?: raw.trim()
        check(text.isNotBlank()) { "模型没有返回内容" }
        // A missing or non-integer redPacket counts as 0, and the value is clamped to 0..200, so
        // 500 becomes 200 and -5 becomes 0.
        val packet = runCatching { reply?.get("redPacket")?.jsonPrimitive?.intOrNull }.getOrNull() ?: 0
        return AiSupportMessage(0, "assistant", text, redPacket = packet.coerceIn(0, MAX_RED_PACKET))
    }

    /** 看图模型对图片的描述；失败的细节只记进日志，对外只给通用说明。 */
    private suspend fun describe(imageForModel: String?): String = try {
        // Missing image data makes requireNotNull throw, and the generic catch below turns that
        // into the same user-facing failure as an analysis error.
        visionGateway.analyzeImage(VisionAnalyzeRequest(requireNotNull(imageForModel) { "图片没能读取" }, VISION_PROMPT))
            .summary.ifBlank { "（没有识别出内容）" }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling is not reported as an image failure.
        throw e
    } catch (e: Exception) {
        DebugLogger.log("Support/Image", "图片识别失败：${e.message}")
        throw SupportImageException("图片识别失败，请检查看图模型设置后重试")
    }

    private suspend fun systemPrompt(): String {
        val now = System.currentTimeMillis()
        // Passes the current time and the time one day earlier; only the count of returned ids
        // goes into the prompt.
        val retrying = replyTurns.retryableReplyTurnIds(now, now - DAY_MS).size
        return """
            |${currentAgent.value.prompt}
            |现在是北京时间 ${sharedUtils.beijingPromptTime()}。
            |【博士当前的情况】
            |对话模型：${settings.provider} / ${settings.modelName}；看图模型：${if (settings.hasVisionConfiguration()) "已配置" else "未配置"}
            |龙门币余额：${settings.lmb}
            |干员 ${appState.operators.value.size} 位，会话 ${appState.sessions.value.size} 个；近一天有 $retrying 条干员回复失败、等待重试
            |只输出一个 JSON 对象：{"dialogue": "给博士的回复", "redPacket": 0}。
            |redPacket 是随回复发给博士的龙门币红包（0～$MAX_RED_PACKET 的整数）：博士遇到故障或受了委屈时可以发一个表示歉意，平时为 0。
        """.trimMargin()
    }

    /**
     * Image failures show only their safe message; other errors include the raw exception message.
     */
    private fun failureText(e: Throwable) = (e as? SupportImageException)?.safeMessage ?: "回复失败：${e.message}"

    private fun markFailed(list: List<AiSupportMessage>, id: Long, error: String) =
        list.map { if (it.id == id && it.role == "user") it.copy(error = error) else it }

    /**
     * Max id plus one, and 1 for an empty list; the unsaved greeting's -1 never takes part.
     */
    private fun nextId(list: List<AiSupportMessage>) = (list.maxOfOrNull { it.id } ?: 0L) + 1

    private fun load(): List<AiSupportMessage> =
        runCatching { Json.decodeFromString<List<AiSupportMessage>>(settings.getString(TRANSCRIPT_KEY, "[]")) }.getOrDefault(emptyList())

    /** 提交记录（与 [ints]）；提交成功才更新 [messages]。 */
    private fun save(list: List<AiSupportMessage>, ints: Map<String, Int> = emptyMap()): Boolean =
        settings.commitSupportState(mapOf(TRANSCRIPT_KEY to Json.encodeToString(list)), ints).also { if (it) _messages.value = list }

    private companion object {
        const val TRANSCRIPT_KEY = "support_transcript"
        const val REQUEST_TYPE = "support"
        const val HISTORY_SIZE = 20
        const val MAX_RED_PACKET = 200
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
        const val VISION_PROMPT = "请描述这张图片，尤其是其中的文字、界面与报错信息。"
        /**
         * currentAgent starts from this profile; its name feeds the greeting and its prompt opens
         * the system prompt.
         */
        val DEFAULT_AGENT = AgentProfile(
            id = "support",
            name = "小罗",
            type = "客服",
            prompt = "你是罗德岛的客服小罗，称呼用户为博士，负责解答博士使用本应用时遇到的问题：模型与 API Key 设置、干员、私聊与群聊、" +
                "朋友圈、日记、记忆、知识库、备份与龙门币等。回答简洁友好，信息不够时先追问细节。",
        )
    }
}
