/*
 * Turns a registered reply turn into saved member replies. It claims a lease on the turn, builds a
 * system prompt from rules, summaries, memories, relationships and knowledge-base text, and sends
 * it to the model with recent history. The model's JSON (or "name: line" text) is parsed into
 * member replies and written through CompleteGroupReplyTurn. A failed generation releases the
 * lease so the turn can run again, up to MAX_REPLY_ATTEMPTS, and automatic rounds create their own
 * turn and take the same path. Maintenance folds new messages into a rolling short-term summary,
 * queues batches for Memory v2 and writes a digest of yesterday, leaving out SKIPPED_TYPES and
 * messages before the group's restart time.
 */
package com.obbevia.privatechat.viewmodel

import android.content.Context
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseRecall
import com.obbevia.privatechat.shared.memory.MaintenancePolicy
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Gift
import com.obbevia.privatechat.shared.model.GroupMsgResult
import com.obbevia.privatechat.shared.model.GroupTurnState
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.MemoryType
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.promptTemplate
import com.obbevia.privatechat.shared.settings.renderPromptTemplate
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.GroupRuntimeContext
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.koin.core.context.GlobalContext

/**
 * 群聊视图模型：生成并保存群成员的一轮回复（回复轮次在进程被杀后仍可续跑）、自动群聊的一轮，
 * 以及群聊摘要的维护。一轮回复存为一条 ai_json 消息，内容是成员发言（[GroupMsgResult]）的 JSON 数组。
 */
class GroupChatViewModel(
    internal val context: Context,
    val repository: ChatRepository,
    val settings: SettingsRepository,
    val sharedUtils: SharedUtils,
    /** 群聊页的任务跑在这里（MainViewModel 的作用域）。 */
    internal val scope: CoroutineScope,
) {
    /** 知识库检索，取自 Koin；没有 Koin 容器时为 null。 */
    internal val knowledgeBaseContextBuilder: KnowledgeBaseContextBuilder? by lazy {
        // The outer getOrNull yields null when no Koin container is started and the inner one when
        // no builder is registered, so every use has to cope with null.
        GlobalContext.getOrNull()?.getOrNull<KnowledgeBaseContextBuilder>()
    }

    /** 最近一轮群聊召回的知识库片段。 */
    internal var groupKbRecall: KnowledgeBaseRecall? = null

    fun estimateTokens(text: String): Int = sharedUtils.estimateTokens(text)

    /** 记忆流水线：成员私聊背景、群聊记忆与公开记忆从这里取。 */
    internal val memoryV2Pipeline = MemoryV2Pipeline(repository, settings, sharedUtils)

    /**
     * Read on every access, so a changed nickname shows up in the next prompt; falls back to 博士
     * when none is stored.
     */
    internal val userName: String get() = settings.getString("user_nickname", "博士")

    /**
     * Id of the open group, or null after clearCurrentGroup; loadOlderGroupMessages checks against
     * it to tell whether the same group is still open.
     */
    internal val _currentGroupId = MutableStateFlow<String?>(null)
    internal val _groupMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /** 群聊页上当前群最近的消息，旧的在前。 */
    val groupMessages: StateFlow<List<ChatMessage>> = _groupMessages.asStateFlow()
    internal val _groupRestartAt = MutableStateFlow<Long?>(null)
    /** 当前群重新开始的时刻；没有重新开始过时为 null。 */
    val groupRestartAt: StateFlow<Long?> = _groupRestartAt.asStateFlow()
    internal val _hasMoreGroupMessages = MutableStateFlow(false)
    /** 页上最早的消息之前，当前群还有更早的消息。 */
    val hasMoreGroupMessages: StateFlow<Boolean> = _hasMoreGroupMessages.asStateFlow()
    internal val _isLoadingOlderGroupMessages = MutableStateFlow(false)
    /** 正在读当前群更早的一页消息。 */
    val isLoadingOlderGroupMessages: StateFlow<Boolean> = _isLoadingOlderGroupMessages.asStateFlow()
    internal val _loadingGroups = MutableStateFlow<Set<String>>(emptySet())
    /** 正在等成员回复的群。 */
    val loadingGroups: StateFlow<Set<String>> = _loadingGroups.asStateFlow()
    /**
     * One reply job per group id; onJobCompletion removes an entry only while it still maps to the
     * finished job.
     */
    internal val groupReplyJobs = ConcurrentHashMap<String, Job>()
    /**
     * At most one pending summary retry per group, created through computeIfAbsent in
     * scheduleGroupSummaryRetry.
     */
    internal val groupSummaryRetryJobs = ConcurrentHashMap<String, Job>()
    /**
     * Collector of the open group's message flow; cancelled before another group is selected and
     * when the page is left.
     */
    internal var groupCollectJob: Job? = null

    /**
     * 生成并保存一个已登记的群聊回复轮次。轮次已完成或已不存在、租约在别处时返回 true（无事可做）；
     * 生成失败时把轮次放回待办并返回 false，由调用方稍后重试；最后一次仍失败时轮次记为失败、用户消息标为未送达，返回 true。
     */
    suspend fun runReplyTurn(replyTurnId: String): Boolean {
        // An unknown turn, a succeeded or cancelled turn, or a vanished group all return true,
        // which tells the caller there is nothing to retry.
        val turn = repository.replyTurns.get(replyTurnId) ?: return true
        if (turn.status == "succeeded" || turn.status == "cancelled") return true
        val session = getGroupSession(turn.sessionId) ?: return true
        // A fresh token per run is passed to claim, release and CompleteGroupReplyTurn to identify
        // this run's lease.
        val leaseToken = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // The lease lasts LEASE_MS (five minutes) from now; if the claim is refused, the turn
        // counts as done here.
        if (!repository.replyTurns.claim(replyTurnId, leaseToken, now + LEASE_MS, now)) return true
        val replies = try {
            // A configuration error is raised with error(), so it is logged and becomes an empty
            // reply list, the same as a failed request.
            sharedUtils.chatConfigurationError()?.let { error(it) }
            generateReplies(session, turn)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled job stops instead of being counted as a
            // failed attempt.
            throw e
        } catch (e: Exception) {
            DebugLogger.diagnostic("GroupChat/ReplyFailed", "group=${session.id},turn=$replyTurnId,error=${e.javaClass.simpleName}:${e.message?.take(120)}")
            emptyList()
        }
        // An empty list covers thrown errors as well as output with no usable member lines.
        if (replies.isEmpty()) {
            // 试到最后一次仍失败时不再重试：用户消息标为未送达（礼物卡片标为回应失败），由用户重试。
            val last = turn.attemptCount + 1 >= MAX_REPLY_ATTEMPTS
            // With MAX_REPLY_ATTEMPTS 3, a stored attemptCount of 0 or 1 releases the turn for
            // retry and returns false; 2 or more marks it failed and returns true.
            System.currentTimeMillis().let { repository.replyTurns.release(replyTurnId, leaseToken, it, "未生成成员回复", it, fail = last) }
            // A gift turn's source becomes gift_reply_failed and any other source send_failed;
            // both are in SKIPPED_TYPES, so the message leaves history and summaries.
            if (last) turn.sourceMessageId?.let { repository.updateMessageType(it, if (turn.triggerKind == "gift") "gift_reply_failed" else "send_failed") }
            return last
        }
        try {
            // All replies go into one JSON array encoded with replyList, written together with the
            // lease token.
            CompleteGroupReplyTurn(
                this, replyTurnId, leaseToken, NextMessageId(this)(), session.id, session.operatorName,
                json.encodeToString(replyList, replies), turn.mode
            )()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // 租约已被别处接手，这一轮由它写入。
            return true
        }
        // 记下本轮各成员的情绪，界面给附近的消息补情绪，下一轮提示词也带上。
        val emotions = replies.filter { it.emotion.isNotBlank() }.joinToString("\n") { "${it.speakerId}:${it.emotion}" }
        // Copies the stored state, or a default one, so only memberEmotions and updatedAt change;
        // this runs after the replies are saved.
        settings.putGroupTurnState(
            session.id,
            (loadGroupTurnState(this, session.id) ?: GroupTurnState()).copy(memberEmotions = emotions, updatedAt = System.currentTimeMillis())
        )
        return true
    }

    /**
     * 自动群聊的一轮（Worker 已认领 [plan]）：登记本轮的回复轮次并生成，
     * 结束后由 [ScheduledAutoTurnCallback] 排下一轮或释放认领。返回本轮是否写入了回复。
     */
    suspend fun runAutoChatRound(session: ChatSession, plan: SettingsRepository.GroupAutoChatPlan): Boolean {
        // Built from session, plan token and round, so one planned round always maps to one turn
        // id: session g1, token t, round 2 gives group-auto-g1-t-2.
        val turnId = "group-auto-${session.id}-${plan.token}-${plan.round}"
        val now = System.currentTimeMillis()
        // A pending group_auto turn with no source message; token:round goes in the field the
        // manual path leaves empty.
        repository.replyTurns.create(
            ReplyTurn(turnId, session.id, "group", "group_auto", null, "${plan.token}:${plan.round}", session.mode,
                "pending", 0, now, "", 0L, null, "", now, now, 0L)
        )
        // runReplyTurn also returns true when nothing was written (lease elsewhere, turn gone,
        // final failure), so the stored status decides success.
        val succeeded = runReplyTurn(turnId) && repository.replyTurns.get(turnId)?.status == "succeeded"
        // Suspends until the continuation handed to ScheduledAutoTurnCallback is resumed, and
        // returns the value it is resumed with.
        return suspendCancellableCoroutine { ScheduledAutoTurnCallback(this, session.id, plan, it)(succeeded) }
    }

    private suspend fun generateReplies(session: ChatSession, turn: ReplyTurn): List<GroupMsgResult> {
        val operators = AllOperators(this)()
        // An empty mutedMembers gives a set holding only the empty string, which matches no
        // member.
        val muted = session.mutedMembers.split(',').map { it.trim() }.toSet()
        val source = turn.sourceMessageId?.let { repository.getMessageById(it) }
        // 礼物的回复轮次只由收礼的成员回应，模型另收到礼物（与图片的样子）。
        val gift = source?.takeIf { turn.triggerKind == "gift" }?.let { Gift.parse(it.content) }
        // Member order follows session.members. Muted ids, ids with no matching operator and, for
        // a gift, members whose names are not recipients are dropped.
        val members = session.members.split(',').map { it.trim() }.filter { it !in muted }
            .mapNotNull { id -> operators.find { it.id == id } }.filter { gift == null || it.name in gift.recipients }
        val isAuto = turn.triggerKind == "group_auto"
        // A gift sends giftPrompt's text and any other turn the source message's content; an
        // automatic turn has no source, so this is empty.
        val requestText = gift?.let { giftPrompt(it, settings) } ?: source?.content.orEmpty()
        // The order is the system prompt, history oldest first, the nudge only for automatic
        // turns, then the gift text only for gift turns.
        val apiMessages = listOf(AiMessage("system", systemPrompt(session, members, requestText, isAuto, turn.mode))) +
            history(session.id) +
            listOfNotNull(AiMessage("user", "（${userName}暂时没有说话，请成员们接着群里的话题自然地聊下去）").takeIf { isAuto }) +
            listOfNotNull(AiMessage("user", requestText).takeIf { gift != null })
        val usage = SharedUtils.ChatUsageSummary()
        // A null model result becomes an empty string, which parseReplies turns into no replies
        // and so a failed attempt.
        val raw = GenerateGroupReply(usage, this, apiMessages, if (isAuto) "GroupAuto" else "GroupChat", null)().orEmpty()
        sharedUtils.trackTokens("group", apiMessages, raw)
        DebugLogger.log("GroupChat/Reply", "group=${session.id},prompt=${usage.promptTokens},completion=${usage.completionTokens}")
        return parseReplies(raw, members)
    }

    private suspend fun systemPrompt(
        session: ChatSession, members: List<Operator>, requestText: String, isAuto: Boolean, mode: String,
    ): String {
        val id = session.id
        // Loaded once and used both by gatherGroupContexts and as the 剧情梗概 section.
        val plotSummary = loadGroupPlotSummary(this, id)
        // Yields three strings: member private context, group memory and public memory. The key
        // joins the group id with the current time.
        val (memberPrivate, groupMemory, publicMemory) = coroutineScope {
            gatherGroupContexts(
                members, this@GroupChatViewModel, requestText, "$id@${System.currentTimeMillis()}", id,
                Ref.LongRef().apply { element = System.currentTimeMillis() }, plotSummary, loadGroupSummary(this@GroupChatViewModel, id)?.content.orEmpty()
            )
        }
        // Titles here also key sectionKeys below, so renaming a title cuts it off from its
        // placeholders.
        val sections = listOf(
            "群规" to session.rules,
            "群聊摘要" to loadGroupSummary(this, id)?.content.orEmpty(),
            "剧情梗概" to plotSummary,
            "成员私聊背景" to memberPrivate,
            "群聊记忆" to groupMemory,
            "公开记忆" to publicMemory,
            "近日概要" to GroupDailySummary(this, id, settings.getSessionRestartAt(id))(),
            "成员关系" to loadGroupRelationshipContext(this, members),
            "上一轮成员情绪" to loadGroupTurnState(this, id)?.memberEmotions.orEmpty(),
            "相关资料" to GroupKnowledgeBaseContext(this, members, requestText, loadMemberBookIds(members, this))(),
        )
        val social = loadRecentSocialContext(this, members, requestText, isAuto)
        // Sections that are blank or exactly 无 are dropped; the social context is appended last
        // without a title.
        val known = sections.filter { (_, text) -> text.isNotBlank() && text != "无" }.map { (title, text) -> "【$title】\n$text" } + social
        // A group template saved in the prompt editor gets each section under its placeholders (aliases of one family share it).
        val sectionKeys = mapOf(
            "群规" to listOf("GROUP_RULES"), "群聊摘要" to listOf("SHORT_TERM_SUMMARY", "GROUP_SUMMARY", "GROUP_CONTEXT"),
            "剧情梗概" to listOf("GROUP_PLOT_SUMMARY"), "成员私聊背景" to listOf("MEMBER_PRIVATE_CONTEXT"),
            "群聊记忆" to listOf("MEMORY_V2_CONTEXT", "SHARED_MEMORIES", "MEMORY_ANCHORS"), "公开记忆" to listOf("SOURCE_AWARE_MEMORIES"),
            "近日概要" to listOf("DAILY_SUMMARY"), "成员关系" to listOf("RELATION_HINTS", "GROUP_RELATION_HINTS"),
            "相关资料" to listOf("__KNOWLEDGE_BASE_CONTEXT"),
        )
        // Every alias gets its section's text: 群聊记忆 fills MEMORY_V2_CONTEXT, SHARED_MEMORIES and
        // MEMORY_ANCHORS. The fixed keys added with + win on any clash.
        val values = sections.flatMap { (title, text) -> sectionKeys[title].orEmpty().map { it to text } }.toMap() + mapOf(
            "GROUP_NAME" to session.operatorName, "CURRENT_TIME" to sharedUtils.beijingPromptTime(), "USER_NAME" to userName,
            "USER_GENDER" to settings.getString("user_gender", ""), "USER_BIO" to settings.getString("user_bio", ""),
            "USER_MESSAGE" to requestText, "MEMBER_NAMES" to members.joinToString("、") { it.name }, "RECENT_SOCIAL_CONTEXT" to social,
            "MEMBER_PROFILES" to members.joinToString("\n") {
                "${it.name}（${it.id}）：${it.groupPrompt.ifBlank { it.description }.ifBlank { it.title }}"
            },
        )
        // Receives the saved group template, the joined non-blank sections and a renderer over the
        // same values map.
        val runtime = GroupRuntimeContext.build(
            continuity = "你在群聊「${session.operatorName}」里同时扮演下列干员，和${userName}聊天。现在是${sharedUtils.beijingPromptTime()}。\n" +
                "成员：${members.joinToString("、") { it.name }}",
            customRuntime = settings.promptTemplate("group"),
            naturalRuntime = known.filter { it.isNotBlank() }.joinToString("\n\n"),
            replacements = values,
            render = { renderPromptTemplate(it, "group", values) },
            templateRuntime = { "" },
        )
        // Only offline mode offers narration items; any other mode adds nothing.
        val narration = if (mode == "offline") "线下模式可加入 \"type\":\"narration\" 的旁白项。" else ""
        // The requested keys match the fields parseReplies reads: speaker, speakerId, message and
        // emotion.
        return "$runtime\n\n本轮由 1～3 位成员按各自人设自然发言，不替${userName}说话。$narration\n" +
            "只输出 JSON 数组，每项形如 {\"speaker\":\"成员名\",\"speakerId\":\"成员id\",\"message\":\"发言\",\"emotion\":\"情绪\"}。"
    }

    /** 重新开始之后的最近消息，旧的在前，按估算 token 截到预算内。 */
    private suspend fun history(groupSessionId: String): List<AiMessage> {
        val restartAt = settings.getSessionRestartAt(groupSessionId)
        val estimate = TokenEstimator(this)
        // With 6000 tokens and newest-first estimates of 2500, 3000 and 1000, the budget goes
        // 3500, 500, -500. The first two are kept; the third and everything older are dropped.
        var budget = HISTORY_TOKENS
        // Reads only the newest HISTORY_LIMIT (40) rows. Skipped types are filtered before
        // takeWhile, so they neither use budget nor end the walk. A stored reply round becomes one
        // multi-line assistant message.
        return repository.getRecentMessagesSync(groupSessionId, HISTORY_LIMIT)
            .filter { it.timestamp >= restartAt && it.type !in SKIPPED_TYPES }
            .takeWhile { budget -= estimate(it.content); budget >= 0 }
            .asReversed()
            .map { if (it.isMe) AiMessage("user", it.content) else AiMessage("assistant", linesOf(it)) }
    }

    /** 模型的成员发言，只留本群在场成员的非空发言，名字与 id 以成员资料为准。 */
    private fun parseReplies(raw: String, members: List<Operator>): List<GroupMsgResult> {
        // Takes the span from the first [ to the last ]. Without a usable span the substring
        // throws, so a decode failure and a missing bracket both fall back to line splitting.
        val parsed = runCatching { json.decodeFromString(replyList, raw.substring(raw.indexOf('['), raw.lastIndexOf(']') + 1)) }
            .getOrElse { speakerLines(raw, members) }
        // Matching by id first, then by trimmed name, lets replies with a wrong id still land.
        // Unknown speakers are dropped, and name and id come from the member data.
        return parsed.mapNotNull { reply ->
            val member = members.find { it.id == reply.speakerId } ?: members.find { it.name == reply.speaker.trim() }
                ?: return@mapNotNull null
            reply.copy(speaker = member.name, speakerId = member.id, message = reply.message.trim()).takeIf { it.message.isNotEmpty() }
        }
    }

    /** 没给 JSON 时按"名字：发言"逐行拆；长名字先比，免得短名字截走它的前缀。 */
    private fun speakerLines(raw: String, members: List<Operator>): List<GroupMsgResult> {
        val names = members.map { it.name }.sortedWith(SpeakerLineLengthComparator())
        return raw.lines().mapNotNull { line ->
            val name = names.find { line.startsWith("$it：") || line.startsWith("$it:") } ?: return@mapNotNull null
            // Both separators are one character, so cutting at name.length + 1 leaves the message.
            // Other lines are skipped; speakerId stays at its default, so parseReplies matches
            // these by name.
            GroupMsgResult(speaker = name, message = line.substring(name.length + 1))
        }
    }

    /** 一条群消息写成"名字：内容"；一轮成员回复展开成每人一行。 */
    private fun linesOf(message: ChatMessage): String = when {
        message.isMe -> "$userName：${message.content}"
        // A reply round that fails to decode contributes no lines instead of failing the caller.
        message.type == "ai_json" -> runCatching { json.decodeFromString(replyList, message.content) }.getOrDefault(emptyList())
            .joinToString("\n") { "${it.speaker}：${it.message}" }
        else -> "${message.senderName}：${message.content}"
    }

    /** 成员两两之间已记下的关系，每条一行；没有时为"无"。 */
    suspend fun getGroupRelationshipContext(activeMembers: List<Operator>): String {
        // Only relationships whose other side is also active are listed; each direction is its own
        // line, so A→B and B→A can both appear.
        val ids = activeMembers.map { it.id }.toSet()
        return activeMembers.flatMap { member ->
            repository.getRelationships(member.id).filter { it.relatedOperatorId in ids }
                .map { "${member.name}→${it.relatedOperatorName}：${it.type}${if (it.note.isBlank()) "" else "（${it.note}）"}" }
        }.joinToString("\n").ifBlank { "无" }
    }

    /**
     * 后台上下文维护：把新消息并入群聊短期摘要（撤回后的重建也由此完成），再补上昨天的每日概要。
     * 返回 false 时由 Worker 稍后重试。
     */
    suspend fun runContextMaintenance(session: ChatSession): Boolean {
        // The short-term summary must succeed first; until it does, the rebuild flag stays set and
        // false sends the Worker back later.
        if (!generateGroupShortTermSummary(session.id, session.operatorName)) return false
        settings.putBoolean("context_rebuild_pending_${session.id}", false)
        enqueueGroupMemorySource(session)
        return generateGroupDailyIfNeeded(session.id, session.operatorName)
    }

    /** 提取游标之后攒够 [MEMORY_MESSAGES] 条时，把这段群聊排入 Memory v2 的来源队列，并推进游标。 */
    private suspend fun enqueueGroupMemorySource(session: ChatSession) {
        // Needs both Memory v2 and group memory generation switched on.
        if (!settings.memoryV2Enabled || !settings.groupMemoryGenerationEnabled) return
        // Reads at most SUMMARY_BATCH (500) messages after the extraction cursor and since the
        // restart, dropping skipped types before they are counted.
        val fresh = repository.getMessagesAfterCursor(
            session.id, settings.getMemoryExtractionCursor(session.id), settings.getSessionRestartAt(session.id), SUMMARY_BATCH
        ).filter { it.type !in SKIPPED_TYPES }
        // With fewer than 10 the cursor stays put, so these messages are counted again next run
        // together with newer ones.
        if (fresh.size < MEMORY_MESSAGES) return
        // The source key joins the group, the memory timeline epoch and the first and last message
        // ids, for example g1:epoch3:101-110.
        repository.memoryV2.enqueueSource(
            MemorySourceKind.GROUP_CHAT, "group", session.id,
            "${session.id}:epoch${settings.getMemoryTimelineEpoch(session.id)}:${fresh.first().id}-${fresh.last().id}",
            fresh.joinToString("\n") { linesOf(it) }, fresh.last().timestamp, System.currentTimeMillis()
        )
        // The cursor moves only after enqueueSource returns, so a failure there leaves the batch
        // to be read again.
        settings.putMemoryExtractionCursor(session.id, fresh.last().id)
    }

    /** 把摘要游标之后的消息并入短期摘要；没有新消息时也算成功。失败时记下失败状态与重试时刻。 */
    suspend fun generateGroupShortTermSummary(groupSessionId: String, groupName: String): Boolean {
        val now = System.currentTimeMillis()
        val status = settings.getRollingSummaryStatus(groupSessionId)
        // MaintenancePolicy decides from the stored state and retry time whether to try now; a
        // refusal returns false.
        if (!MaintenancePolicy.mayAttempt(status.state, status.nextRetryAt, now)) return false
        // With the cursor disabled every run starts from 0 and rereads up to 500 messages since
        // the restart.
        val cursor = if (settings.summaryCursorEnabled) settings.getSummaryCursor(groupSessionId) else 0L
        val newMessages = repository.getMessagesAfterCursor(groupSessionId, cursor, settings.getSessionRestartAt(groupSessionId), SUMMARY_BATCH)
            .filter { it.type !in SKIPPED_TYPES }
        // No new messages counts as success and leaves the stored status as it was.
        if (newMessages.isEmpty()) return true
        // The previous summary, or 无, goes into the prompt so the model merges into it.
        val prompt = "把群聊「$groupName」的新消息并入已有摘要，写成 300 字以内的中文摘要，保留人物、事件、约定和没聊完的话题，只输出摘要正文。\n" +
            "【已有摘要】\n${loadGroupSummary(this, groupSessionId)?.content ?: "无"}\n【新消息】\n" + newMessages.joinToString("\n") { linesOf(it) }
        // Any failure other than cancellation becomes an empty summary and takes the failure path
        // below.
        val summary = try {
            groupShortTermSummaryContent(this, prompt).trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        }
        if (summary.isEmpty()) {
            // The next attempt is allowed SUMMARY_RETRY_MS (ten minutes) after this run's start.
            settings.putRollingSummaryStatus(groupSessionId, SettingsRepository.RollingSummaryStatus("failed", now + SUMMARY_RETRY_MS))
            return false
        }
        // The previous short-term memory is deleted before the new one is saved.
        repository.deleteShortTermMemory(groupSessionId)
        repository.saveMemory(Memory(sessionId = groupSessionId, operatorId = groupSessionId, type = MemoryType.SHORT_TERM, content = summary, createdAt = now))
        // maxOf sets the cursor to the highest id read; the default status clears the failure.
        settings.putSummaryCursor(groupSessionId, newMessages.maxOf { it.id })
        settings.putRollingSummaryStatus(groupSessionId, SettingsRepository.RollingSummaryStatus())
        return true
    }

    /** 今天还没有每日概要时，把昨天（北京时间）的群消息概括成一条。 */
    private suspend fun generateGroupDailyIfNeeded(groupSessionId: String, groupName: String): Boolean {
        // Midnight of the current Beijing date, in epoch milliseconds.
        val todayStart = LocalDate.now(BEIJING).atStartOfDay(BEIJING).toInstant().toEpochMilli()
        // A daily memory created today means yesterday is covered; with none, 0 lets the check
        // pass.
        if ((repository.getLatestDailyBySession(groupSessionId)?.createdAt ?: 0L) >= todayStart) return true
        // If the group restarted at 15:00 yesterday, only messages from 15:00 on are summarized;
        // an earlier restart leaves the whole day.
        val since = maxOf(todayStart - DAY_MS, settings.getSessionRestartAt(groupSessionId))
        // Cursor 0 reads from the start and since bounds the time; at most 500 rows, and today's
        // messages are cut off.
        val yesterday = repository.getMessagesAfterCursor(groupSessionId, 0L, since, SUMMARY_BATCH)
            .filter { it.timestamp < todayStart && it.type !in SKIPPED_TYPES }
        // An empty yesterday writes nothing and returns true, so the next run checks again.
        if (yesterday.isEmpty()) return true
        val content = groupDailySummaryContent(
            this,
            "用 200 字以内的中文概括群聊「$groupName」昨天聊了什么、发生了什么，只输出概要正文。\n" + yesterday.joinToString("\n") { linesOf(it) }
        ).trim()
        // A blank answer returns false so the Worker retries.
        if (content.isEmpty()) return false
        repository.saveMemory(
            Memory(sessionId = groupSessionId, operatorId = groupSessionId, type = MemoryType.DAILY, content = content, createdAt = System.currentTimeMillis())
        )
        return true
    }

    internal companion object {
        /** 群 [sessionId] 的回复任务 [job] 结束（回复的是用户消息 [messageId]）：不再等待回复，失败时记一笔。 */
        fun onJobCompletion(sessionId: String, job: Job, viewModel: GroupChatViewModel, messageId: Long, cause: Throwable?) {
            // The two-argument remove drops the entry only while it still maps to this job.
            viewModel.groupReplyJobs.remove(sessionId, job)
            viewModel._loadingGroups.update { it - sessionId }
            // Cancellation is not logged as a failure.
            if (cause != null && cause !is CancellationException) {
                DebugLogger.diagnostic("GroupChat/ReplyJobFailed", "group=$sessionId,message=$messageId,error=${cause.javaClass.simpleName}")
            }
        }

        /**
         * ignoreUnknownKeys lets extra keys in model output, such as type on narration items,
         * decode without error.
         */
        val json = Json { ignoreUnknownKeys = true }
        val replyList = ListSerializer(GroupMsgResult.serializer())
        /**
         * Kept out of history, short-term summaries, daily digests and memory batches.
         */
        val SKIPPED_TYPES = setOf("system", "send_failed", "gift_reply_failed")
        /**
         * Day boundaries for the daily digest follow this zone.
         */
        val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")
        const val LEASE_MS = 5 * 60 * 1000L
        const val MAX_REPLY_ATTEMPTS = 3
        const val HISTORY_LIMIT = 40
        const val HISTORY_TOKENS = 6000
        const val SUMMARY_BATCH = 500L
        const val MEMORY_MESSAGES = 10
        const val SUMMARY_RETRY_MS = 10 * 60 * 1000L
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
