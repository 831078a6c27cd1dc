/*
 * Builds everything sent to the model for a private reply and maintains the derived context
 * afterwards. buildApiMessages reads history rounds, then optional memory contexts under a shared
 * time budget, then either a saved template or the built-in wording, and finally trims history to
 * the token budget. generateCompletePrivateReply asks the model at most twice for a usable JSON
 * reply. The summary, memory-extraction and daily-log functions each slice messages after a stored
 * position, drop non-dialogue types, and split the rest into rounds with chunkedByPrivateRound.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.MemoryType
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.model.trimPromptHistory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.promptTemplate
import com.obbevia.privatechat.shared.settings.renderPromptTemplate
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

/** 不算对话内容的消息类型：不进提示词历史，也不计入摘要轮次。 */
internal val nonDialogueTypes = setOf("system", "send_failed", "gift_reply_failed")

/** 按轮切分：每条用户消息开始新的一轮，开头的干员消息自成一轮（与 privateHistoryRoundCount 同算法）。 */
internal fun List<ChatMessage>.chunkedByPrivateRound(): List<List<ChatMessage>> {
    val rounds = mutableListOf<MutableList<ChatMessage>>()
    // Example: operator A, user U1, operator A1, A2, user U2 gives [[A], [U1, A1, A2], [U2]]. An
    // empty list gives no rounds.
    forEach { if (it.isMe || rounds.isEmpty()) rounds += mutableListOf(it) else rounds.last() += it }
    return rounds
}

/** 用户的称呼，与用户资料同一设置。 */
internal val ChatViewModel.userName: String get() = settings.getString("user_nickname", "博士")

/** ai_json 回复写成提示词里的文字：【旁白】与【台词】各占一行；无法解析时原样返回。 */
internal fun ChatViewModel.formatPrivateHistoryForPrompt(message: ChatMessage): String {
    // Content that is not valid OfflineModeResponse JSON comes back unchanged.
    val reply = runCatching { json.decodeFromString(OfflineModeResponse.serializer(), message.content) }.getOrNull()
        ?: return message.content
    // Segments take priority. Without them, narration and dialogue are used, and blank ones are
    // dropped.
    val parts = reply.segments?.map { (if (it.type == "narration") "【旁白】" else "【台词】") + it.content }
        ?: listOf("【旁白】" to reply.narration, "【台词】" to reply.dialogue).filter { it.second.isNotBlank() }.map { it.first + it.second }
    // If every part is empty, the raw content is returned instead of an empty string.
    return parts.joinToString("\n").ifBlank { message.content }
}

/** 摘要与记忆用的对话稿，一行一条："名字：内容"。 */
internal fun ChatViewModel.transcript(session: ChatSession, messages: List<ChatMessage>): String =
    messages.joinToString("\n") {
        (if (it.isMe) userName else session.operatorName) + "：" +
            if (it.type == "ai_json") formatPrivateHistoryForPrompt(it) else it.content
    }

/**
 * 一次私聊回复的请求消息：人设与记忆的系统提示、[beforeMessageId] 之前按设置回看的历史轮次，最后是 [userContent]。
 */
internal suspend fun ChatViewModel.buildApiMessages(
    session: ChatSession,
    userContent: String,
    idsToExclude: Set<Long>,
    beforeMessageId: Long?,
    mode: String
): List<AiMessage> {
    val promptStartedAt = System.currentTimeMillis()
    // Set once the required parts are read; the optional memory contexts share what is left.
    val optionalContextStartedAtMs = Ref.LongRef()
    val restartAt = settings.getSessionRestartAt(session.id)
    val rounds = settings.privateContextRounds
    // takeWhile cuts at beforeMessageId and keeps everything when it is null. Messages before the
    // restart, excluded ids and non-dialogue types are then dropped, and only the last
    // privateContextRounds rounds remain, for example 10 of 25.
    val historyRounds = buildApiMessagesSessionMessages(rounds, session, idsToExclude, beforeMessageId)
        .takeWhile { it.id != beforeMessageId }
        .filter { it.timestamp >= restartAt && it.id !in idsToExclude && it.type !in nonDialogueTypes }
        .chunkedByPrivateRound().takeLast(rounds)
    val op = repository.getOperator(session.operatorId)
    val user = userName
    // The required parts are read by now; the optional contexts' own 15-second limit starts here.
    optionalContextStartedAtMs.element = System.currentTimeMillis()
    val impression = optionalPromptContext(BuildApiMessagesStableImpressionBudget(optionalContextStartedAtMs, promptStartedAt)) {
        buildApiMessagesStableImpression(session)
    }
    val remembered = optionalPromptContext(BuildApiMessagesRelationshipBudget(optionalContextStartedAtMs, promptStartedAt)) {
        buildApiMessagesRelationshipContext(session, userContent)
    }
    // A public source is kept only if injection into private chat is allowed for it. With none
    // allowed, the lookup is skipped and the text stays empty.
    val publicSources = setOf("MOMENT", "MOMENT_COMMENT").filter { settings.isMemoryInjectionAllowed("private_chat", it) }.toSet()
    val publicMemory = if (publicSources.isEmpty()) "" else optionalPromptContext(BuildApiMessagesPublicMemoryBudget(optionalContextStartedAtMs, promptStartedAt)) {
        buildApiMessagesPublicMemoryContext(userContent, publicSources)
    }
    // A blank or missing description or private prompt is left out.
    val persona = listOfNotNull(op?.description, op?.privatePrompt).filter { it.isNotBlank() }
    val shortTerm = buildApiMessagesShortTerm(session)?.content
    // A daily log written before the last restart belongs to the old chapter and is ignored.
    val daily = repository.getLatestDailyBySession(session.id)?.takeIf { it.createdAt >= restartAt }?.content
    // Group activity from the last 24 hours, 86,400,000 ms.
    val groupContext = buildPrivateGroupContext(session.operatorId, System.currentTimeMillis() - 24L * 60L * 60L * 1000L)
    val format = if (mode == "offline") OFFLINE_FORMAT else ONLINE_FORMAT
    val knowledge = privateKnowledgeBaseContext(session.operatorId, userContent)
    // A template saved in the prompt editor replaces the built-in wording; the reply format is kept.
    val template = settings.promptTemplate("private")
    val system = if (template != null) {
        // Placeholders are filled by name, and missing operator fields become empty strings.
        renderPromptTemplate(template, "private", mapOf(
            "OPERATOR_NAME" to session.operatorName, "OPERATOR_TITLE" to op?.title.orEmpty(),
            "OPERATOR_PERSONA" to persona.joinToString("\n"), "OPERATOR_GENDER" to op?.gender.orEmpty(),
            "USER_NAME" to user, "USER_GENDER" to settings.getString("user_gender", ""), "USER_BIO" to settings.getString("user_bio", ""),
            "CURRENT_TIME" to sharedUtils.beijingPromptTime(), "USER_RELATION" to op?.userRelation.orEmpty(),
            "SHORT_TERM_SUMMARY" to shortTerm.orEmpty(), "DAILY_SUMMARY" to daily.orEmpty(), "GROUP_CONTEXT" to groupContext, "MODE_RULES" to format, "USER_CONTENT" to userContent,
            "LONG_TERM_IMPRESSION" to impression, "MEMORY_V2_CONTEXT" to remembered, "SOURCE_AWARE_MEMORIES" to publicMemory,
            "__KNOWLEDGE_BASE_CONTEXT" to knowledge.orEmpty(),
        )) + if ("{{MODE_RULES}}" in template) "" else "\n$format"
    } else buildString {
        append("你是${session.operatorName}")
        op?.title?.takeIf { it.isNotBlank() }?.let { append("（$it）") }
        append("，正在和${user}私聊。\n")
        persona.forEach { append(it).append('\n') }
        op?.userRelation?.takeIf { it.isNotBlank() }?.let { append("你与${user}的关系：$it\n") }
        // Intimacy shows 0 when the operator cannot be loaded.
        append("好感度：${op?.intimacy ?: 0}；当前时间：${sharedUtils.beijingPromptTime()}。\n")
        impression.takeIf { it.isNotBlank() }?.let { append("【你对${user}的长期印象】\n$it\n") }
        remembered.takeIf { it.isNotBlank() }?.let { append("【你记得的事】\n$it\n") }
        publicMemory.takeIf { it.isNotBlank() }?.let { append("【动态与评论里的公开记忆】\n$it\n") }
        shortTerm?.let { append("【近期记忆】\n$it\n") }
        daily?.let { append("【昨日日志】\n$it\n") }
        append(groupContext)
        knowledge?.let { append("【相关资料】\n$it\n") }
        append(format)
    }
    // User messages go in the user role as raw text. Everything else goes in the assistant role,
    // with ai_json rendered into narration and dialogue lines.
    val history = historyRounds.flatten().map {
        if (it.isMe) AiMessage("user", it.content)
        else AiMessage("assistant", if (it.type == "ai_json") formatPrivateHistoryForPrompt(it) else it.content)
    }
    // Order is system, history, then the current user message.
    val messages = (listOf(AiMessage("system", system)) + history + AiMessage("user", userContent)).toMutableList()
    // The oldest history gives way when the prompt would pass its token budget; a turn whose own part passes it fails.
    val removed = trimPromptHistory(messages, history.size, PROMPT_TOKENS, BuildApiMessagesRemovedHistoryEstimator(this))
    if (removed > 0) DebugLogger.log("PrivateChat/Prompt", "session=${session.id},removedHistoryMessages=$removed")
    return messages
}

/** 私聊提示词的 token 上限：超出时先去掉最早的历史消息；本轮必要的部分超出时本轮失败。 */
private const val PROMPT_TOKENS = 16_000
/** 构建一次提示词的总时限，与可选记忆上下文开始后各自的时限。 */
private const val PROMPT_BUDGET_MS = 25_000L
/**
 * Optional contexts together get at most 15 s, and never more than what is left of the 25 s
 * overall limit.
 */
private const val OPTIONAL_CONTEXT_BUDGET_MS = 15_000L

/**
 * 提示词还剩的时间（毫秒，不小于 0）：总时限从 [promptStartedAt] 算起；可选上下文开始后（[optionalContextStartedAtMs]
 * 不为 0）另受它自己的时限约束，取两者中较少的。
 */
internal fun remainingPromptBudgetMs(optionalContextStartedAtMs: Ref.LongRef, promptStartedAt: Long): Long {
    // Example: the prompt started at 0 ms, the optional phase at 12,000, and now is 20,000.
    // Overall gives 5,000 and optional 7,000, so the result is 5,000. Before the optional phase,
    // the overall figure alone is used.
    val now = System.currentTimeMillis()
    val overall = PROMPT_BUDGET_MS - (now - promptStartedAt)
    val optional = optionalContextStartedAtMs.element.takeIf { it > 0 }?.let { OPTIONAL_CONTEXT_BUDGET_MS - (now - it) } ?: overall
    return minOf(overall, optional).coerceAtLeast(0)
}

/** 可选的记忆上下文：时间预算已用完时略去；否则最多等到预算用完，超时或出错都当作没有。 */
internal suspend fun optionalPromptContext(budget: () -> Long, block: suspend () -> String): String {
    // The budget is read once. At 0 the context is skipped without calling block.
    val remaining = budget()
    if (remaining <= 0) return ""
    return try {
        // On timeout withTimeoutOrNull gives null, which becomes an empty string.
        withTimeoutOrNull(remaining) { block() }.orEmpty()
    } catch (e: CancellationException) {
        // Cancellation of the caller is rethrown. Other failures are logged by class name only and
        // yield an empty context.
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic("PrivateChat/MemoryContextFailed", "error=${e.javaClass.simpleName}")
        ""
    }
}

private const val ONLINE_FORMAT = "现在是线上聊天，像发消息一样自然简短地回复。只输出一个 JSON 对象：" +
    "{\"emotion\":\"情绪\",\"dialogue\":\"回复\",\"affection_mod\":好感变化(-3到3的整数)}"
private const val OFFLINE_FORMAT = "现在是线下见面，用旁白写动作与环境，再说台词。只输出一个 JSON 对象：" +
    "{\"emotion\":\"情绪\",\"state\":\"当前状态\",\"location\":\"所在地点\",\"narration\":\"旁白\",\"dialogue\":\"台词\",\"affection_mod\":好感变化(-3到3的整数)}"

/** 有可显示的内容才算完整：线上要有台词（或分段），线下台词、旁白、分段有其一即可。 */
internal fun isCompletePrivateReply(reply: OfflineModeResponse, mode: String): Boolean =
    reply.dialogue.isNotBlank() || reply.segments.orEmpty().any { it.content.isNotBlank() } ||
        (mode == "offline" && reply.narration.isNotBlank())

/** 请求模型并解析回复；内容不是完整的回复 JSON 时再请求一次，仍不完整则抛出。 */
internal suspend fun ChatViewModel.generateCompletePrivateReply(
    apiMessages: List<AiMessage>,
    mode: String,
    logTag: String
): OfflineModeResponse {
    val operationId = DebugLogger.beginOperation("私聊", logTag, mode)
    val usage = SharedUtils.ChatUsageSummary()
    // Two passes at most: the primary request, then one content retry. usage counts attempts and
    // tokens across both.
    for (stage in listOf("model_primary_request", "content_retry")) {
        val raw = generateCompletePrivateReplyRequest(usage::recordAttempt, operationId, stage, apiMessages, logTag, usage::record)
        // A decode failure yields null, which falls through to the next pass just like an
        // incomplete reply.
        val reply = runCatching { json.decodeFromString(OfflineModeResponse.serializer(), sharedUtils.aiService.cleanJson(raw)) }.getOrNull()
        if (reply != null && isCompletePrivateReply(reply, mode)) {
            DebugLogger.finishOperation(operationId, "成功", "请求${usage.attempts}次，输入${usage.promptTokens}，输出${usage.completionTokens}")
            return reply
        }
    }
    DebugLogger.finishOperation(operationId, "失败", "请求${usage.attempts}次，回复不完整")
    // Thrown after both passes fail; runReplyTurn and continueReply catch it like any other
    // Exception.
    throw IllegalStateException("回复不是完整的 JSON")
}

/**
 * 把游标之后、保留原文的最近轮次之前的对话并入短期摘要。成功时换掉旧摘要、推进游标并返回 true；
 * 失败时把滚动摘要状态记为 failed，稍后可重试。
 */
internal suspend fun ChatViewModel.generateShortTermSummary(session: ChatSession): Boolean {
    val now = System.currentTimeMillis()
    return try {
        // With the cursor disabled, every message since the restart is considered each time.
        val cursor = if (settings.summaryCursorEnabled) settings.getSummaryCursor(session.id) else 0L
        // At most 20000 messages are read. The last privateSummaryRawTailRounds rounds are kept
        // out, as they are the rounds left in raw form.
        val batch = repository.getMessagesAfterCursor(session.id, cursor, settings.getSessionRestartAt(session.id), 20000L)
            .filter { it.type !in nonDialogueTypes }
            .chunkedByPrivateRound().dropLast(settings.privateSummaryRawTailRounds).flatten()
        // Nothing new to fold in counts as success and leaves the stored status as it is.
        if (batch.isEmpty()) return true
        // Without an earlier summary, the prompt carries 无 as the previous summary.
        val previous = repository.getShortTermMemory(session.id)?.content ?: "无"
        val summary = rawShortTermSummary(
            "请把${session.operatorName}与${userName}私聊的【已有摘要】和【新对话】合并成新的短期记忆（300字以内），" +
                "保留关键事件、约定、称呼与情绪变化，只输出摘要正文。\n【已有摘要】\n$previous\n【新对话】\n${transcript(session, batch)}"
        ).trim()
        // An empty model answer is turned into an exception so it takes the failure path.
        check(summary.isNotEmpty()) { "摘要为空" }
        // The old short-term memory is deleted before the new one is saved, so the new summary
        // replaces it.
        repository.deleteShortTermMemory(session.id)
        repository.saveMemory(Memory(sessionId = session.id, operatorId = session.operatorId, type = MemoryType.SHORT_TERM, content = summary, createdAt = now))
        // The cursor moves to the last summarised message, so the raw tail rounds are read again
        // next time.
        if (settings.summaryCursorEnabled) settings.putSummaryCursor(session.id, batch.last().id)
        settings.putRollingSummaryStatus(session.id, SettingsRepository.RollingSummaryStatus())
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failure records the next try time, five minutes from now.
        settings.putRollingSummaryStatus(session.id, SettingsRepository.RollingSummaryStatus("failed", now + SUMMARY_RETRY_MS))
        DebugLogger.diagnostic("Memory/PrivateSummaryFailed", "sessionId=${session.id},error=${e.javaClass.simpleName}")
        false
    }
}

private const val SUMMARY_RETRY_MS = 5 * 60_000L

/** 提取游标之后攒够 [MEMORY_ROUNDS] 轮时，把这段对话排入 Memory v2 的来源队列，并推进游标。 */
internal suspend fun ChatViewModel.extractPrivateMemoryIfNeeded(session: ChatSession) {
    // Both memory v2 and private memory generation must be enabled.
    if (!settings.memoryV2Enabled || !settings.privateMemoryGenerationEnabled) return
    val fresh = repository.getMessagesAfterCursor(
        session.id, settings.getMemoryExtractionCursor(session.id), settings.getSessionRestartAt(session.id), 500L
    ).filter { it.type !in nonDialogueTypes }
    // With fewer than five rounds since the cursor, it waits without moving the cursor.
    if (fresh.chunkedByPrivateRound().size < MEMORY_ROUNDS) return
    val now = System.currentTimeMillis()
    // The source key joins the session id, timeline epoch and first and last message ids, for
    // example s1:epoch2:101-140, so each range gets its own key.
    repository.memoryV2.enqueueSource(
        MemorySourceKind.PRIVATE_CHAT, "operator", session.operatorId,
        "${session.id}:epoch${settings.getMemoryTimelineEpoch(session.id)}:${fresh.first().id}-${fresh.last().id}",
        transcript(session, fresh), fresh.last().timestamp, now
    )
    // The cursor moves only after enqueueSource returns, so a throw leaves the range to be read
    // again.
    settings.putMemoryExtractionCursor(session.id, fresh.last().id)
}

private const val MEMORY_ROUNDS = 5

/** 为 [day]（北京时间那天的零点）有私聊的每个会话写一条当天日志；都写成（或已有）时返回 true。 */
internal suspend fun ChatViewModel.generateDailySummary(day: Date): Boolean {
    val from = day.time
    // One day of milliseconds after the given midnight.
    val to = from + 24L * 60L * 60L * 1000L
    val date = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(day)
    var allDone = true
    // Group sessions are skipped, as are sessions with no activity since the day began.
    repository.getAllSessionsSync().filter { !it.operatorId.startsWith("group") && it.lastTime >= from }.forEach { session ->
        if ((repository.getLatestDailyBySession(session.id)?.createdAt ?: 0L) >= to) return@forEach
        // Up to 400 messages from the day's start are read; messages from later days and
        // non-dialogue types are then removed.
        val messages = repository.messages.getMessagesAfterPosition(session.id, from, 0L, 400L)
            .filter { it.timestamp < to && it.type !in nonDialogueTypes }
        if (messages.isEmpty()) return@forEach
        // Each session is handled on its own. One failure sets the result to false, but the
        // remaining sessions still run.
        runCatching {
            generateDailySummaryContent(
                "请把${session.operatorName}与${userName}在${date}的私聊写成一段当天日志（200字以内），" +
                    "只写发生的事、约定与情绪变化。\n${transcript(session, messages)}"
            ).trim().also { check(it.isNotEmpty()) }
        }.onSuccess {
            repository.saveMemory(
                Memory(sessionId = session.id, operatorId = session.operatorId, type = MemoryType.DAILY, content = it, createdAt = System.currentTimeMillis())
            )
        }.onFailure {
            // runCatching also catches cancellation, so it is rethrown here.
            if (it is CancellationException) throw it
            allDone = false
        }
    }
    return allDone
}
