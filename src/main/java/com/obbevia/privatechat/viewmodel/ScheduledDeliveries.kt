/*
 * Runs daily scheduled deliveries: a moment, a proactive private message and a follow-up to it.
 * Each one goes through deliverOnce. deliverOnce claims the delivery row, runs the body and, in a
 * non-cancellable finally, marks the row succeeded or releases it. sendProactivePrivate builds a
 * persona prompt from the session's last ten messages. It asks the model up to twice for a JSON
 * reply and stores, announces and publishes the first reply with non-blank dialogue.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.notification.OperatorMessageNotifier
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.OnlineModeResponse
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult.RETRYABLE_FAILURE
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult.SKIPPED
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult.SUCCEEDED
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** 别处领取后超过这么久仍是 running 的投递，视为执行中断，可以重新领取。 */
private const val DELIVERY_LEASE_MS = 10L * 60L * 1000L

/**
 * Unknown keys are ignored, so a model reply with extra fields still decodes.
 */
private val replyJson = Json { ignoreUnknownKeys = true }

/** 每日计划里的一条朋友圈：干员仍有动态权限时生成并发布。 */
internal suspend fun MainViewModel.deliverScheduledMoment(operatorId: String, cycleId: String, deliveryId: String) =
    deliverOnce("moment", cycleId, deliveryId) {
        val op = repository.getOperator(operatorId)
        when {
            // A missing operator, a revoked moment permission or a chat configuration error all
            // give SKIPPED without calling the model.
            op == null || !settings.getOperatorDynPermission(op.id) || sharedUtils.chatConfigurationError() != null -> SKIPPED
            // Likes and comments are generated only for a moment that was returned. A null moment
            // falls to RETRYABLE_FAILURE.
            generateOneForOpSync(op, MomentTriggerType.SCHEDULED)?.also { generateLikesAndComments(it, op) } != null -> SUCCEEDED
            else -> RETRYABLE_FAILURE
        }
    }

/** 每日计划里的主动私聊：干员主动给用户发一条消息。 */
internal suspend fun MainViewModel.deliverScheduledPrivate(operatorId: String, cycleId: String, deliveryId: String) =
    deliverOnce("private", cycleId, deliveryId) { sendProactivePrivate(operatorId, followUp = false) }

/** 主动私聊的追问：用户还没回复干员的上一条消息时再发一条。 */
internal suspend fun MainViewModel.deliverScheduledProactiveFollowUp(operatorId: String, cycleId: String, deliveryId: String) =
    deliverOnce("private_follow_up", cycleId, deliveryId) { sendProactivePrivate(operatorId, followUp = true) }

/**
 * 每项投递只完成一次：已完成或正由别处执行时跳过。成功后记为完成，其余结果退回 pending；
 * 出错算可重试的失败（取消照常抛出）。
 */
private suspend fun MainViewModel.deliverOnce(
    type: String,
    cycleId: String,
    deliveryId: String,
    deliver: suspend () -> ScheduledDeliveryResult
): ScheduledDeliveryResult {
    val deliveries = repository.dailyDeliveries
    val now = System.currentTimeMillis()
    // The second time argument is the cutoff for stale running claims. With the 10-minute lease, a
    // claim made at 09:00 is older than the cutoff by 09:11.
    if (!deliveries.claim(deliveryId, now, now - DELIVERY_LEASE_MS)) return SKIPPED
    // The default stays in place when deliver() throws, so an exception is reported as a retryable
    // failure.
    var result = RETRYABLE_FAILURE
    try {
        result = deliver()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic(
            "DailyContent/DeliveryFailed",
            "type=$type,cycle=$cycleId,deliveryId=$deliveryId,error=${e.javaClass.simpleName}:${e.message?.take(120)}"
        )
    } finally {
        // NonCancellable lets the bookkeeping finish even when the delivery was cancelled. Without
        // it the row would stay running until the lease ran out. Both SKIPPED and
        // RETRYABLE_FAILURE are released.
        withContext(NonCancellable) {
            if (result == SUCCEEDED) deliveries.markSucceeded(deliveryId, System.currentTimeMillis())
            else deliveries.release(deliveryId, System.currentTimeMillis())
        }
    }
    return result
}

/**
 * 干员主动给用户发一条私聊消息，存进与他的私聊会话。主动聊天关闭、干员不在或模型未配置时跳过；
 * 追问只在会话最后一条仍是干员发的时候发出。
 */
private suspend fun MainViewModel.sendProactivePrivate(operatorId: String, followUp: Boolean): ScheduledDeliveryResult {
    val op = repository.getOperator(operatorId)
    // Both the idle proactive chat switch and the all-operators permission must be on.
    if (op == null || !settings.idleProactiveChatEnabled || !settings.proactivePermissionAll ||
        sharedUtils.chatConfigurationError() != null
    ) return SKIPPED
    val session = repository.getOrCreateSession(op.id, op.name, op.avatarUri)
    val history = repository.getRecentMessagesSync(session.id, 10).reversed()
    // The follow-up goes out only when the last message is the operator's. An empty history (null)
    // or a last message from the user skips it.
    if (followUp && history.lastOrNull()?.isMe != false) return SKIPPED
    val userName = userProfile.nickname
    val situation = if (followUp) "你之前主动给${userName}发了消息，对方还没有回复，再简短地发一条。"
    else "你想主动给${userName}发一条私聊消息，自然地开启话题。"
    val prompt = "你是${op.name}。${op.privatePrompt.ifBlank { op.description }}\n" +
        "现在是${sharedUtils.beijingPromptTime()}。$situation\n" +
        "只输出 JSON：{\"emotion\":\"情绪\",\"dialogue\":\"消息内容\"}"
    val messages = listOf(AiMessage("system", prompt)) +
        history.map { AiMessage(if (it.isMe) "user" else "assistant", it.content) } +
        AiMessage("user", "（${userName}暂时没有说话）")
    for (attempt in 0..1) {
        // Follow-ups keep the same request type on both attempts. Plain proactive messages switch
        // to the retry type on attempt 1.
        val requestType = if (followUp) "ProactivePrivateFollowUp" else if (attempt == 0) "ProactivePrivate" else "ProactivePrivateContentRetry"
        val raw = sharedUtils.chat(messages, requestType)
        // This keeps the text from the first '{' through the last '}'. For example, "Sure:
        // {\"dialogue\":\"hi\"} ok" becomes {"dialogue":"hi"}.
        val body = raw.substring(raw.indexOf('{').coerceAtLeast(0), raw.lastIndexOf('}') + 1)
        val reply = runCatching { replyJson.decodeFromString(OnlineModeResponse.serializer(), body) }.getOrNull()
        // An undecodable reply or blank dialogue moves on to the next attempt. After two misses
        // the loop ends in RETRYABLE_FAILURE.
        if (reply == null || reply.dialogue.isBlank()) continue
        // The stored content is the JSON body itself, typed "ai_json", with the session's mode and
        // the reply's emotion.
        val message = ChatMessage(
            id = repository.getNextMessageId(), sessionId = session.id, senderId = op.id, senderName = op.name,
            content = body, type = "ai_json", mode = session.mode, emotion = reply.emotion
        )
        repository.sendMessage(session.id, message)
        OperatorMessageNotifier.onMessageStored(op.id, op.name, body)
        appState.refreshAllSessions(repository.getAllSessionsSync(), settings.hiddenIds)
        return SUCCEEDED
    }
    return RETRYABLE_FAILURE
}
