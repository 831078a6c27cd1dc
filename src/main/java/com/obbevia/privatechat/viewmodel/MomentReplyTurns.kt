/*
 * Creates and runs the stored reply turns that let operators answer moment comments and mentions.
 * Each turn keeps its MomentReplyTask as JSON in autoPlanToken. executeMomentReplyTask decodes it,
 * claims a five-minute lease with a fresh token, asks the model, and writes the comment together
 * with the turn's completion; every path that ends without a comment releases the lease. Its
 * boolean result tells callers whether the turn needs no further attempts. Ordinary turns stop
 * after three attempts, while mustInsert turns fail only when their operator or moment is gone.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.insertCommentForReplyTurn
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentReplyTask
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.util.DebugLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 5 × 60 × 1000 = 300000 ms, the time a claimed turn stays reserved for one runner.
 */
private const val MOMENT_REPLY_LEASE_MS = 5L * 60L * 1000L
/**
 * Checked as attemptCount + 1 ≥ 3, so the third attempt is the last.
 */
private const val MOMENT_REPLY_MAX_ATTEMPTS = 3

/**
 * ignoreUnknownKeys lets stored tasks with extra fields still decode.
 */
private val taskJson = Json { ignoreUnknownKeys = true }

/**
 * 登记一次朋友圈评论回复：任务以 JSON 存在轮次的 autoPlanToken 里，同一条评论对同一名干员只有一个轮次。
 * [forRepliedComment] 为 true（回复者是动态的作者）时按 "MomentReply" 请求，否则按 "MomentComment"。
 */
internal fun momentReplyTurn(task: MomentReplyTask, forRepliedComment: Boolean, now: Long = System.currentTimeMillis()) =
    ReplyTurn(
        id = "moment-${task.sourceCommentId ?: task.parentCommentId}-${task.operatorId}",
        sessionId = "moment_${task.momentId}",
        surface = "moment_comment",
        triggerKind = if (forRepliedComment) "moment_reply" else "moment_comment",
        sourceMessageId = null,
        autoPlanToken = taskJson.encodeToString(MomentReplyTask.serializer(), task),
        mode = "online", status = "pending", attemptCount = 0, nextAttemptAt = now, leaseToken = "", leaseUntil = 0L,
        responseMessageId = null, lastError = "", createdAt = now, updatedAt = now, completedAt = 0L
    )

/**
 * 用户动态 [momentId] 里提到的 [op] 必须评论的轮次（mustInsert：失败了一直重试），按 "MomentMention" 请求。
 * id 为 moment-mention-<动态 id>-<干员 id>，不会与评论的回复轮次（moment-<评论 id>-<干员 id>）相撞。
 */
internal fun momentMentionTurn(momentId: Long, op: Operator, moment: Moment) = momentReplyTurn(
    MomentReplyTask(
        momentId, op.id, op.name, moment.content, 0L, moment.operatorName, mustInsert = true,
        customPrompt = "${moment.operatorName}发了一条朋友圈动态并提到了你：「${moment.content}」\n用${op.name}的口吻评论一两句，只输出评论内容。"
    ),
    forRepliedComment = false
).copy(id = "moment-mention-$momentId-${op.id}", triggerKind = "moment_mention")

/**
 * 执行朋友圈评论回复轮次：领取租约，由干员生成对用户评论的回复，与轮次的完成一起写入。
 * 轮次不存在、已结束、回复已写入（或来源已删、租约被接手）时为 true；领不到租约或生成失败、
 * 还有尝试次数（mustInsert 的轮次总有）时为 false（稍后重试），次数用完时轮次记为 failed。
 */
internal suspend fun MainViewModel.executeMomentReplyTask(id: String): Boolean {
    // A missing turn or one no longer pending or running needs nothing more, so it reports true.
    val turn = repository.replyTurns.get(id)?.takeIf { it.status == "pending" || it.status == "running" } ?: return true
    val task = taskJson.decodeFromString(MomentReplyTask.serializer(), turn.autoPlanToken)
    val moments = repository.moments
    // A fresh token for each attempt; the release and the insert both present it, so a runner
    // whose lease was taken over cannot finish the turn.
    val token = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    // Another runner holds the lease, so this try ends with false and no attempt is spent.
    if (!repository.replyTurns.claim(id, token, now + MOMENT_REPLY_LEASE_MS, now)) return false
    val op = repository.getOperator(task.operatorId)
    val moment = repository.getMoment(task.momentId)
    // A deleted operator or moment fails the turn even when it is mustInsert, and no retry
    // follows.
    if (op == null || moment == null) {
        repository.replyTurns.release(id, token, 0L, "互动来源已删除", System.currentTimeMillis(), fail = true)
        return true
    }
    // With attemptCount 2, 2 + 1 ≥ 3 makes this the last attempt; mustInsert turns never reach a
    // last attempt.
    val lastAttempt = !task.mustInsert && turn.attemptCount + 1 >= MOMENT_REPLY_MAX_ATTEMPTS
    var done = false
    try {
        // When the operator replies on its own moment, the prompt calls the author "你".
        val author = if (moment.operatorId == op.id) "你" else moment.operatorName
        // A custom prompt (mention turns set one) replaces the default body after the persona
        // line.
        val prompt = "你是${op.name}。${op.privatePrompt.ifBlank { op.description }}\n" + (task.customPrompt ?:
            "${author}发的朋友圈动态：「${moment.content}」\n${task.userName}评论：「${task.userContent}」\n" +
            "用${op.name}的口吻回复这条评论，一两句话，只输出回复内容。")
        // The trigger kind picks the request type; any other kind is sent as "MomentComment".
        val requestType = when (turn.triggerKind) { "moment_reply" -> "MomentReply"; "moment_mention" -> "MomentMention"; else -> "MomentComment" }
        val reply = sharedUtils.chat(listOf(AiMessage("system", prompt), AiMessage("user", task.userContent)), requestType).trim()
        // A blank reply leaves done false, so the finally block releases the turn for a retry or
        // fails it.
        if (reply.isNotBlank()) {
            val comment = MomentComment(
                momentId = task.momentId, operatorId = op.id, operatorName = op.name, content = reply,
                parentCommentId = task.parentCommentId, replyToName = if (task.parentCommentId > 0) task.userName else "", createdAt = System.currentTimeMillis()
            )
            // null：租约已被接手或来源评论已删（轮次随之取消），都没有剩下要做的。
            withContext(Dispatchers.IO) { moments.insertCommentForReplyTurn(id, token, comment, task.sourceCommentId) }
            // Set even when the insert returns null, because nothing is left to do in that case.
            done = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic("Moment/ReplyFailed", "turn=$id,attempt=${turn.attemptCount + 1},error=${e.javaClass.simpleName}")
    } finally {
        // NonCancellable lets the release finish even if this coroutine is cancelled, so the turn
        // does not stay leased until the lease runs out.
        if (!done) withContext(NonCancellable) {
            val at = System.currentTimeMillis()
            repository.replyTurns.release(id, token, at, "回复生成失败", at, fail = lastAttempt)
        }
    }
    // False means retry later; true means the comment was written or attempts ran out.
    return done || lastAttempt
}
