/*
 * Turns chats, diaries, moments and comments into stored memory items and reads them back for
 * prompts. Queued sources are claimed with a lease token and extracted by the model into L1 items.
 * They are saved with a same-content check and indexed as vectors when a vector service exists.
 * Promotion condenses a batch of L1 into one L2 summary, and later L2 into a single active L3
 * impression. Context builders rank active items within each level by vector similarity, then
 * importance, then recency. Failed sources back off exponentially and are failed for good on the
 * fifth attempt.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.claimSource
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.vector.VectorMemory
import com.obbevia.privatechat.shared.vector.VectorSearchRequest
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.koin.core.context.GlobalContext

/**
 * Memory Core v2 的流水线：来源队列里的聊天与日记由模型提取成 L1 记忆，攒够后逐级提升为 L2 归纳与
 * L3 长期印象；朋友圈动态与评论直接记为公开记忆。各处提示词从这里取相关的记忆（按向量相关度排序）。
 *
 * 记忆的主人：干员 ownerType "operator"，群聊 "group"，所有干员共享的公开记忆 "public"。
 */
class MemoryV2Pipeline(
    val repository: ChatRepository,
    val settings: SettingsRepository,
    private val sharedUtils: SharedUtils,
) {
    /** 向量服务，取自 Koin；没有 Koin 容器时为 null，记忆按重要度与时间排序。 */
    private val vectorService: MemoryVectorService? by lazy { GlobalContext.getOrNull()?.getOrNull<MemoryVectorService>() }

    /**
     * This getter reads repository.memoryV2 on each use.
     */
    private val memories get() = repository.memoryV2
    /**
     * When no nickname is set, the fixed default is used in every prompt.
     */
    private val userName: String get() = settings.getString("user_nickname", "博士")

    // ── 来源队列 ──

    /** 领取并处理到期的来源，最多 [limit] 条；返回处理成功的条数。别处已领取的来源跳过。 */
    suspend fun retryPendingSources(limit: Int = 20): Int = coroutineScope {
        // A mutable counter handed to retryPendingSource for each claimed source. Its final value
        // is the returned count.
        val succeeded = Ref.IntRef()
        memories.getPendingSources(System.currentTimeMillis(), limit).forEach { source ->
            val token = memories.claimSource(System.currentTimeMillis(), LEASE_MS, source.id) ?: return@forEach
            retryPendingSource(this@MemoryV2Pipeline, source, token, succeeded)
        }
        succeeded.element
    }

    /** 处理期间每半个租期续一次租约；由调用方取消。 */
    internal suspend fun keepLeaseAlive(id: Long, token: String) {
        // The loop never ends by itself. Cancelling the caller stops it at delay. It renews every
        // 60 s and pushes expiry to now plus 120 s, so one missed renewal still leaves time.
        while (true) {
            delay(LEASE_MS / 2)
            memories.renewMemorySourceLease(id, token, System.currentTimeMillis() + LEASE_MS)
        }
    }

    /** 失败后按 1、2、4…分钟退避重试；到 [MAX_ATTEMPTS] 次放弃。返回写进日志的处理结果。 */
    internal suspend fun scheduleMemoryRetry(id: Long, token: String, retryCount: Int, message: String): String {
        // retryCount counts earlier failures. With MAX_ATTEMPTS 5, a source at retryCount 4 has
        // now failed five times and is failed permanently.
        if (retryCount + 1 >= MAX_ATTEMPTS) {
            memories.failMemorySource(id, token, message)
            return "已失败${retryCount + 1}次，放弃"
        }
        // The backoff doubles: retryCount 0, 1, 2, 3 wait 1, 2, 4, 8 minutes. Count 4 never gets
        // here.
        val wait = RETRY_BASE_MS shl retryCount
        memories.retryMemorySource(id, token, System.currentTimeMillis() + wait, message)
        return "${wait / 60_000}分钟后重试"
    }

    // ── 提取与保存 ──

    /** 让模型从一段私聊（或其他来源的文字）里提取 [operatorName] 该记住的事，每条一个 L1 条目。 */
    internal suspend fun extractL1(
        kind: MemorySourceKind, text: String, ownerType: String, ownerId: String, sourceRefId: String, sessionId: String, operatorName: String,
    ): List<MemoryItem> = extract(
        "下面是${operatorName}与${userName}的私聊。请提取${operatorName}应当长期记住的、关于${userName}的事：偏好、经历、约定、关系变化。",
        text, MemoryItem(ownerType = ownerType, ownerId = ownerId, memoryType = "", sourceKind = kind, sourceRefId = sourceRefId, sessionId = sessionId, content = ""),
    )

    /** 同 [extractL1]，记忆属于群聊 [groupId]。 */
    internal suspend fun extractGroupL1(groupId: String, groupName: String, text: String, sourceRefId: String): List<MemoryItem> = extract(
        "下面是群聊「$groupName」的聊天记录。请提取这个群应当记住的事：发生的事件、约定、成员间的关系变化、${userName}的偏好。",
        text, MemoryItem(ownerType = "group", ownerId = groupId, memoryType = "", sourceKind = MemorySourceKind.GROUP_CHAT, sourceRefId = sourceRefId, sessionId = groupId, content = ""),
    )

    /**
     * Sends one user message at temperature 0.3 and keeps only the span between the first '[' and
     * the last ']'.
     */
    private suspend fun extract(task: String, text: String, template: MemoryItem): List<MemoryItem> {
        val raw = sharedUtils.chat(
            listOf(AiMessage("user", "$task 每条一句话。只输出 JSON 数组，每项形如 {\"type\":\"preference|fact|event|plan|relationship\"," +
                "\"content\":\"记忆内容\",\"importance\":1到5的整数}；没有值得记住的事时输出 []。\n$text")),
            "MemoryExtract", temperature = 0.3,
        )
        val start = raw.indexOf('[')
        // A reply with no bracketed array throws IllegalStateException, so the caller sees a
        // failure instead of an empty list.
        check(start >= 0 && raw.lastIndexOf(']') > start) { "记忆提取结果不是 JSON 数组" }
        val now = System.currentTimeMillis()
        // Fields missing from an entry take ExtractedMemory's defaults, and entries with blank
        // content are dropped. A blank type becomes "fact", and importance is clamped, so 7
        // becomes 5 and 0 becomes 1.
        return json.decodeFromString(extractedList, raw.substring(start, raw.lastIndexOf(']') + 1))
            .filter { it.content.isNotBlank() }
            .map { template.copy(memoryType = it.type.ifBlank { "fact" }, content = it.content.trim(), importance = it.importance.coerceIn(1, 5), createdAt = now, updatedAt = now) }
    }

    /** 每条记下它出自的来源，来源被删除或失效时随之删去。 */
    internal fun withSourceEvidence(items: List<MemoryItem>, sourceRefId: String): List<MemoryItem> =
        items.map { it.copy(sourceRefId = sourceRefId) }

    /** 保存条目并写入向量；主人已有同内容的有效条目时跳过。返回新存下的条目（带 id）。 */
    internal suspend fun saveMemoryItems(items: List<MemoryItem>): List<MemoryItem> = items.mapNotNull { item ->
        if (memories.getActiveMemoryItemByContent(item.ownerType, item.ownerId, item.memoryLevel, item.memoryType, item.content) != null) return@mapNotNull null
        // The insert returns the new row id, which the saved copy carries from here on.
        val saved = item.copy(id = memories.insertMemoryItem(item))
        try {
            // The returned item carries the vector id only when indexing produced one.
            indexMemoryItem(saved)?.let { saved.copy(vectorId = it) } ?: saved
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The item stays without a vector and is still found by importance and time.
            DebugLogger.diagnostic("MemoryV2/IndexFailed", "id=${saved.id},error=${e.javaClass.simpleName}")
            saved
        }
    }

    /** 按当前向量设置为条目写入向量（替换同 id 的旧向量）并记下向量 id；没有向量服务时为 null。 */
    internal suspend fun indexMemoryItem(item: MemoryItem): String? {
        val vectors = vectorService ?: return null
        // The id depends only on the item id, so id 42 always maps to "memory_item_42".
        val vectorId = "memory_item_${item.id}"
        vectors.saveMemory(VectorMemory(vectorId, item.ownerType, item.ownerId, item.sourceKind.name, item.sourceRefId, item.content, item.importance.toDouble()))
        memories.setMemoryItemVectorId(item.id, vectorId)
        return vectorId
    }

    /** 群聊记忆给每位成员各存一份，成员私聊时也记得。 */
    internal suspend fun copyGroupMemoriesToMembers(saved: List<MemoryItem>, memberIds: List<String>) {
        // id is reset to 0 and vectorId cleared, so each member gets new rows and new vectors. The
        // content check runs per member, so a member who already has the item is skipped.
        memberIds.forEach { memberId -> saveMemoryItems(saved.map { it.copy(id = 0, ownerType = "operator", ownerId = memberId, vectorId = "") }) }
    }

    /** 日记原文记为干员的一条 L1 记忆。 */
    internal suspend fun saveDiaryMemory(operatorId: String, operatorName: String, sourceRefId: String, text: String, createdAt: Long) {
        // The diary text is cut to DIARY_CHARS (300) characters. createdAt comes from the caller,
        // while updatedAt is the save time.
        saveMemoryItems(listOf(MemoryItem(
            ownerType = "operator", ownerId = operatorId, memoryType = "diary", sourceKind = MemorySourceKind.DIARY, sourceRefId = sourceRefId,
            content = "${operatorName}在日记里写道：${text.take(DIARY_CHARS)}", importance = 2, createdAt = createdAt, updatedAt = System.currentTimeMillis(),
        )))
    }

    /** 新动态记为公开记忆。 */
    suspend fun ingestMoment(moment: Moment) {
        // Both memory v2 and moment memory generation must be enabled.
        if (!settings.memoryV2Enabled || !settings.momentMemoryGenerationEnabled) return
        savePublic(MemorySourceKind.MOMENT, "moment_${moment.id}", "${moment.operatorName}发了动态：${moment.content}", moment.createdAt)
    }

    /** 新评论记为公开记忆。 */
    suspend fun ingestMomentComment(comment: MomentComment, momentId: Long) {
        if (!settings.memoryV2Enabled || !settings.momentCommentMemoryGenerationEnabled) return
        // A blank replyToName says the comment is on moment N. Otherwise it names the person
        // replied to.
        val target = if (comment.replyToName.isBlank()) "在动态 $momentId 下评论" else "回复${comment.replyToName}"
        savePublic(MemorySourceKind.MOMENT_COMMENT, "comment_${comment.id}", "${comment.operatorName}$target：${comment.content}", comment.createdAt)
    }

    private suspend fun savePublic(kind: MemorySourceKind, sourceRefId: String, content: String, createdAt: Long) {
        val now = System.currentTimeMillis()
        saveMemoryItems(listOf(MemoryItem(
            ownerType = PUBLIC, ownerId = PUBLIC, memoryType = kind.name.lowercase(), sourceKind = kind, sourceRefId = sourceRefId,
            content = content, importance = 2, createdAt = createdAt.takeIf { it > 0 } ?: now, updatedAt = now,
        )))
    }

    // ── 提升 ──

    internal suspend fun maybePromotePrivateMemory(operatorId: String, l1Threshold: Int, l2Threshold: Int) =
        maybePromoteOwnerMemory("operator", operatorId, MemorySourceKind.PRIVATE_CHAT, l1Threshold, l2Threshold)

    /**
     * 上次提升之后新增的 L1 攒够 [l1Threshold] 条时，由模型归纳成一条 L2；新的 L2 攒够 [l2Threshold] 条时，
     * 连同旧印象改写成新的 L3 长期印象（旧印象归档）。
     */
    internal suspend fun maybePromoteOwnerMemory(ownerType: String, ownerId: String, kind: MemorySourceKind, l1Threshold: Int, l2Threshold: Int) {
        // L1 to L2 runs first, so a summary made here can count toward the L2 to L3 threshold in
        // the same call.
        promote(ownerType, ownerId, kind, MemoryLevel.L1, MemoryLevel.L2, l1Threshold) { facts ->
            "请把下面这些零散的记忆归纳成一条简洁的总结（100字以内），只输出总结正文。\n$facts"
        }
        promote(ownerType, ownerId, kind, MemoryLevel.L2, MemoryLevel.L3, l2Threshold) { facts ->
            val old = memories.getActiveMemoryItemsByLevel(ownerType, ownerId, MemoryLevel.L3, System.currentTimeMillis()).firstOrNull()?.content ?: "无"
            "请根据【旧印象】和【新的归纳】，写出对${userName}的长期印象（150字以内），只输出印象正文。\n【旧印象】\n$old\n【新的归纳】\n$facts"
        }
    }

    private suspend fun promote(
        ownerType: String, ownerId: String, kind: MemorySourceKind, from: MemoryLevel, to: MemoryLevel, threshold: Int, prompt: suspend (String) -> String,
    ) {
        // Only items after the end of this owner's last promotion to the target level are counted.
        // The +1 keeps an item at exactly that end from being counted again.
        val since = memories.lastPromotionEnd(ownerType, ownerId, to) + 1
        val batch = memories.getMemoryItemsForBatch(ownerType, ownerId, from, since, System.currentTimeMillis()).filter { it.status == "active" }
        // A threshold of 0 or less turns this level off. With threshold 5 and 4 items in the
        // batch, it returns without calling the model.
        if (threshold <= 0 || batch.size < threshold) return
        val text = sharedUtils.chat(listOf(AiMessage("user", prompt(batch.joinToString("\n") { "- ${it.content}" }))), "MemoryPromote", temperature = 0.3).trim()
        // An empty reply throws before anything is archived, so the old impression stays active.
        check(text.isNotEmpty()) { "记忆提升结果为空" }
        val now = System.currentTimeMillis()
        // Old impressions are archived only after a usable reply, leaving the new one as the
        // single active L3.
        if (to == MemoryLevel.L3) memories.getActiveMemoryItemsByLevel(ownerType, ownerId, MemoryLevel.L3, now).forEach { memories.archiveMemoryItem(it.id) }
        saveMemoryItems(listOf(MemoryItem(
            ownerType = ownerType, ownerId = ownerId, memoryLevel = to, memoryType = if (to == MemoryLevel.L3) IMPRESSION else "summary",
            sourceKind = kind, content = text, importance = 4, createdAt = now, updatedAt = now,
        )))
        // Records the batch size and the createdAt of its first and last items, which moves the
        // next promotion's start past this batch.
        memories.recordPromotion(ownerType, ownerId, kind, to, batch.size, batch.first().createdAt, batch.last().createdAt)
    }

    // ── 上下文 ──

    /** 干员当前的长期印象（L3）；还没有时为空。 */
    suspend fun buildPrivateStableImpression(operatorId: String): String =
        memories.getActiveMemoryItemsByLevel("operator", operatorId, MemoryLevel.L3, System.currentTimeMillis()).firstOrNull()?.content.orEmpty()

    /** 私聊用的记忆：与 [query] 相关的归纳和具体记忆，来源按私聊场景的注入设置筛选。 */
    suspend fun buildRelationshipPrivateMemoryContext(operatorId: String, query: String): String =
        buildPrivateMemoryContext(
            operatorId, structuredLimit = 3, episodicLimit = 5, foundationLimit = 0, query = query,
            callerScopesOverride = MemorySourceKind.entries.map { it.name }.filter { settings.isMemoryInjectionAllowed("private_chat", it) }.toSet(),
        )

    /** 干员的记忆上下文；[callerScopesOverride] 限定来源类型，[effectiveWrittenWorkspaceIds] 限定写入范围（privacy，未标记的算 "shared"）。 */
    suspend fun buildPrivateMemoryContext(
        operatorId: String, structuredLimit: Int, episodicLimit: Int, foundationLimit: Int, query: String,
        callerScopesOverride: Set<String>? = null, effectiveWrittenWorkspaceIds: List<String>? = null,
    ): String = buildOwnerMemoryContext("operator", operatorId, structuredLimit, episodicLimit, foundationLimit, query, 0L, callerScopesOverride, effectiveWrittenWorkspaceIds)

    /** 一个主人的记忆：L3 长期印象、L2 归纳、L1 具体记忆各取与 [query] 最相关的几条；[restartAt] 之前的不取。 */
    suspend fun buildOwnerMemoryContext(
        ownerType: String, ownerId: String, structuredLimit: Int, episodicLimit: Int, foundationLimit: Int, query: String,
        restartAt: Long = 0L, scopes: Set<String>? = null, workspaces: List<String>? = null,
    ): String {
        // One timestamp serves every level so all three queries see the same moment.
        val now = System.currentTimeMillis()
        // Similarity is fetched once for the owner and reused for all levels.
        val scores = scores(ownerType, ownerId, query)
        // The output lists L3 first, then L2, then L1, and levels with limit 0 are left out.
        // Limits 0/3/5 give up to eight lines, summaries first.
        return listOf(MemoryLevel.L3 to foundationLimit, MemoryLevel.L2 to structuredLimit, MemoryLevel.L1 to episodicLimit)
            .filter { it.second > 0 }
            .flatMap { (level, limit) ->
                memories.getActiveMemoryItemsByLevel(ownerType, ownerId, level, now)
                    .filter { it.createdAt >= restartAt && (scopes == null || it.sourceKind.name in scopes) && (workspaces == null || (it.privacy ?: "shared") in workspaces) }
                    .ranked(scores).take(limit)
            }
            .joinToString("\n") { "- ${it.content}" }
    }

    /** 公开记忆（动态、评论）：[selectedSources] 的每类各取与 [query] 最相关的 [topKPerSource] 条。 */
    suspend fun buildPublicMemoryContext(query: String, topKPerSource: Int, selectedSources: Set<String>): String {
        val scores = scores(PUBLIC, PUBLIC, query)
        val items = memories.getActiveMemoryItemsByLevel(PUBLIC, PUBLIC, MemoryLevel.L1, System.currentTimeMillis())
        // Sources are taken in the set's iteration order, and a source name with no matching items
        // adds nothing.
        return selectedSources.flatMap { source -> items.filter { it.sourceKind.name == source }.ranked(scores).take(topKPerSource) }
            .joinToString("\n") { "- ${it.content}" }
    }

    /** 相关度高的在前，其次重要度高、较新的。 */
    private fun List<MemoryItem>.ranked(scores: Map<String, Double>) =
        sortedWith(compareByDescending<MemoryItem> { scores[it.vectorId] ?: 0.0 }.thenByDescending { it.importance }.thenByDescending { it.createdAt })

    /** 主人各条记忆的向量与 [query] 的相似度（按向量 id）；无法检索时为空，只按重要度和时间排。 */
    private suspend fun scores(ownerType: String, ownerId: String, query: String): Map<String, Double> {
        // Without a vector service or with a blank query, the map is empty and ranking falls back
        // to importance and time.
        val vectors = vectorService ?: return emptyMap()
        if (query.isBlank()) return emptyMap()
        return try {
            // The search returns at most 50 hits from 300 candidates. Items outside those hits
            // score 0.0 in ranked.
            vectors.searchWithEmbedding(
                VectorSearchRequest(ownerType, ownerId, vectors.activeSignature, query, limit = 50, candidateLimit = 300, minScore = 0.0),
                vectors.embedForDiagnostics(query),
            ).associate { it.id to it.score }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * The defaults let partial entries decode: {"content":"x"} becomes type "fact" with importance
     * 3.
     */
    @Serializable
    private data class ExtractedMemory(val type: String = "fact", val content: String = "", val importance: Int = 3)

    companion object {
        /** 所有干员共享的公开记忆的 ownerType 与 ownerId。 */
        const val PUBLIC = "public"
        /** 长期印象（L3）的 memoryType。 */
        const val IMPRESSION = "impression"
        /**
         * Two minutes. keepLeaseAlive renews at half this.
         */
        private const val LEASE_MS = 2 * 60_000L
        private const val RETRY_BASE_MS = 60_000L
        private const val MAX_ATTEMPTS = 5
        private const val DIARY_CHARS = 300
        private val json = Json { ignoreUnknownKeys = true }
        private val extractedList = ListSerializer(ExtractedMemory.serializer())
    }
}
