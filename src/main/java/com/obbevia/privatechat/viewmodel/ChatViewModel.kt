package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 私聊：生成并保存回复轮次（进程被杀后由 ManualReplyWorker 续跑），以及回复后的上下文维护
 * （短期摘要、记忆提取、每日日志）。由 [MainViewModel] 持有，后台任务跑在它的 [scope] 里。
 */
class ChatViewModel(
    val repository: ChatRepository,
    val settings: SettingsRepository,
    val sharedUtils: SharedUtils,
    private val scope: CoroutineScope
) {
    internal val json = Json { ignoreUnknownKeys = true }
    internal val _currentMode = MutableStateFlow("online")

    /** 游标之后、保留的原文轮次之外还有这么多轮时，生成新的短期摘要。 */
    internal val shortTermThreshold = 5

    /** 等待回复后维护的会话，及其正在跑的维护任务。 */
    internal val privateMaintenancePending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val privateMaintenanceJobs = ConcurrentHashMap<String, Job>()
    internal val privateSummaryRetryJobs = ConcurrentHashMap<String, Job>()

    /**
     * 生成并保存一个已存储的待回复轮次。领到租约后按会话历史请求模型，回复以 "ai_json" 存下并完成轮次。
     * 轮次或其来源消息不存在、已完成、由别处持有或租约在途中丢失时返回 true（不必再做）；失败但还能重试时交还轮次并返回 false。
     */
    suspend fun runReplyTurn(replyTurnId: String): Boolean {
        val turn = repository.replyTurns.get(replyTurnId) ?: return true
        // 会话或来源消息已删除（撤回）时没有可回复的内容。
        val session = repository.getSession(turn.sessionId) ?: return true
        val source = turn.sourceMessageId?.let { repository.getMessageById(it) } ?: return true
        val leaseToken = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        if (!repository.replyTurns.claim(replyTurnId, leaseToken, now + REPLY_LEASE_MS, now)) {
            // 还没到重试时间的轮次稍后再来；其余（已完成、已取消、他处执行中）都不必再做。
            return repository.replyTurns.get(replyTurnId)?.status !in setOf("pending", "failed")
        }
        return try {
            val apiMessages = buildApiMessages(session, source.content, setOf(source.id), source.id, turn.mode)
            val reply = generateCompletePrivateReply(apiMessages, turn.mode, "PrivateChat")
            val rawJson = sharedUtils.aiService.cleanJson(json.encodeToString(OfflineModeResponse.serializer(), reply))
            sharedUtils.trackTokens("private", apiMessages, rawJson)
            completeReplyTurn(session, repository.getNextMessageId(), rawJson, turn.mode, reply, replyTurnId, leaseToken)
            schedulePrivatePostReplyMaintenance(session)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val current = repository.replyTurns.get(replyTurnId)
            // 租约已被取消或接手：这里什么也不写。
            if (current?.leaseToken != leaseToken) return true
            val error = "${e.javaClass.simpleName}:${e.message?.take(120)}"
            DebugLogger.diagnostic("PrivateChat/ReplyTurnFailed", "turn=$replyTurnId,attempt=${current.attemptCount},error=$error")
            val last = current.attemptCount >= MAX_REPLY_ATTEMPTS
            val later = System.currentTimeMillis()
            repository.replyTurns.release(replyTurnId, leaseToken, later, error, later, fail = last)
            if (last) savePrivateFailure(session.id, repository.getNextMessageId(), turn.mode, e)
            last
        }
    }

    /**
     * 会话的上下文维护（ContextMaintenanceWorker 调用）：回复后维护跑完一遍，再补昨日日志。
     * 摘要仍处于失败状态时返回 false，由 Worker 稍后重试；成功后清掉撤回留下的重建标记。
     */
    suspend fun runContextMaintenance(session: ChatSession): Boolean {
        privateMaintenancePending.add(session.id)
        coroutineScope { runPrivatePostReplyMaintenance(session, this) }
        generateDailyIfDue()
        if (settings.getRollingSummaryStatus(session.id).state == "failed") return false
        settings.putBoolean("context_rebuild_pending_${session.id}", false)
        return true
    }

    /** 登记一次回复后维护；该会话没有在跑的维护任务时启动一个。 */
    internal fun schedulePrivatePostReplyMaintenance(session: ChatSession) {
        privateMaintenancePending.add(session.id)
        privateMaintenanceJobs.computeIfAbsent(session.id) {
            scope.launch(start = CoroutineStart.LAZY) {
                runPrivatePostReplyMaintenance(session, this)
                generateDailyIfDue()
            }
        }.start()
    }

    /** 到 [retryAt] 再试一次失败的短期摘要；同一会话只排一个。 */
    internal fun schedulePrivateSummaryRetry(session: ChatSession, retryAt: Long) {
        privateSummaryRetryJobs.computeIfAbsent(session.id) {
            scope.launch(start = CoroutineStart.LAZY) { privateSummaryRetryCoroutine(this, retryAt, session) }
        }.start()
    }

    /** 今天（北京时间）还没写过日志时，为昨天的私聊写日志。 */
    private suspend fun generateDailyIfDue() {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        if (settings.dailySummaryDate != today) generateDailyIfNeeded(today)
    }

    /** 在会话里留一条失败提示（不进入提示词历史），用户可据此重发。 */
    internal suspend fun savePrivateFailure(sessionId: String, id: Long, mode: String, error: Exception? = null) {
        val reason = error?.message?.take(80)?.let { "：$it" }.orEmpty()
        repository.sendMessage(
            sessionId,
            ChatMessage(id = id, sessionId = sessionId, senderName = "系统", content = "回复失败$reason", type = "send_failed", mode = mode)
        )
    }

    private companion object {
        const val REPLY_LEASE_MS = 5 * 60_000L
        const val MAX_REPLY_ATTEMPTS = 3
    }
}
