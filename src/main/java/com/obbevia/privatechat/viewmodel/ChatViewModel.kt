/*
 * Holds the private-chat page state as StateFlows and drives reply generation around stored reply
 * turns. Each turn is claimed with a random lease token, the model is asked, and the result is
 * either completed or released for retry. Per-session bookkeeping lives in concurrent maps keyed
 * by session id: one mutex serialises replies per session, request jobs are tracked for
 * cancellation, and maintenance keeps one job per session. Context maintenance runs the post-reply
 * pass first, then the daily log, then archive summarising.
 */
package com.obbevia.privatechat.viewmodel

import android.content.Context
import android.widget.Toast
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Gift
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import org.koin.core.context.GlobalContext

/**
 * 私聊：聊天页的状态（当前会话的消息窗口、草稿、等待回复的会话），生成并保存回复轮次
 * （进程被杀后由 ManualReplyWorker 续跑），以及回复后的上下文维护（短期摘要、记忆提取、每日日志）。
 * 由 [MainViewModel] 持有，后台任务跑在它的 [scope] 里。
 */
class ChatViewModel(
    val repository: ChatRepository,
    val settings: SettingsRepository,
    val sharedUtils: SharedUtils,
    internal val scope: CoroutineScope,
    /** 当前打开的私聊会话与干员，与 [MainViewModel] 共用。 */
    internal val _currentSession: MutableStateFlow<ChatSession?> = MutableStateFlow(null),
    internal val _selectedOperator: MutableStateFlow<Operator?> = MutableStateFlow(null)
) {
    /**
     * Decodes stored ai_json replies and model output; unknown keys are ignored instead of failing
     * the decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /** 记忆流水线：提示词里的印象与记忆从这里取。 */
    internal val memoryV2Pipeline = MemoryV2Pipeline(repository, settings, sharedUtils)
    /**
     * Reply mode for new messages; replaced with session.mode whenever a session is opened.
     */
    internal val _currentMode = MutableStateFlow("online")

    fun estimateTokens(text: String): Int = sharedUtils.estimateTokens(text)

    /** 聊天页一次读取的消息条数。 */
    internal val pageSize = 50

    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /** 聊天页上当前会话的消息窗口，旧的在前。 */
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    internal val _hasMoreMessages = MutableStateFlow(false)
    val hasMoreMessages: StateFlow<Boolean> = _hasMoreMessages.asStateFlow()

    internal val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder.asStateFlow()

    internal val _browsingHistory = MutableStateFlow(false)
    /** 从聊天记录跳到旧消息后为 true：窗口停在那里，不再跟随新消息，直到回到最新。 */
    val browsingHistory: StateFlow<Boolean> = _browsingHistory.asStateFlow()

    internal val _scrollToMessageId = MutableStateFlow<Long?>(null)
    /** 聊天页要滚动到的消息；滚到后清空。 */
    val scrollToMessageId: StateFlow<Long?> = _scrollToMessageId.asStateFlow()

    internal val _sessionRestartAt = MutableStateFlow(0L)
    /** 当前会话重新开始的时刻；更早的消息是旧篇章。 */
    val sessionRestartAt: StateFlow<Long> = _sessionRestartAt.asStateFlow()

    internal val _inputText = MutableStateFlow("")
    /** 输入框里的草稿。 */
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    private val _loadingSessions = MutableStateFlow<Set<String>>(emptySet())
    /** 正在等回复的会话。 */
    val loadingSessions: StateFlow<Set<String>> = _loadingSessions.asStateFlow()
    /**
     * Latest requestId per waiting session. loadingSessions is rebuilt from these keys after each
     * change.
     */
    private val loadingRequests = ConcurrentHashMap<String, Long>()

    /** 同一会话的回复与重新生成依次进行。 */
    private val aiMutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * computeIfAbsent gives exactly one Mutex per session id, and it is kept for later requests to
     * the same session.
     */
    internal fun aiMutexFor(sessionId: String): Mutex = aiMutexes.computeIfAbsent(sessionId) { Mutex() }

    /** 在途的回复请求及其会话，读取存档前取消。 */
    internal val sessionRequestJobs = ConcurrentHashMap<Job, String>()
    /**
     * Collector of the open session's message flow. It is cancelled before another session is
     * opened and on clearSelection.
     */
    internal var messageCollectJob: Job? = null
    /** 从聊天记录发起、还没做完的跳转。 */
    internal var jumpJob: Job? = null
    internal val modeTransitionNotices: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val privateRestartCleanupJobs = ConcurrentHashMap<String, Job>()
    internal val privateRestartCleanupFailures = ConcurrentHashMap<String, String>()
    internal val archiveOperationMutex = Mutex()
    /** 私聊轮次状态每次改动加一。 */
    internal val privateTurnStateUpdates = MutableStateFlow(0L)

    /** 会话 [sessionId] 开始等一个回复；[requestId] 区分同一会话先后的请求。 */
    internal fun beginLoading(sessionId: String, requestId: Long) {
        // A newer request overwrites the stored id, so only that request's finishLoading can clear
        // the session.
        loadingRequests[sessionId] = requestId
        _loadingSessions.value = loadingRequests.keys.toSet()
    }

    /** 请求 [requestId] 结束；会话已开始更新的请求时保持等待状态。 */
    internal fun finishLoading(sessionId: String, requestId: Long) {
        // The two-argument remove deletes only while the stored id still equals requestId. If
        // request 2 began after request 1, finishing request 1 leaves the session loading.
        loadingRequests.remove(sessionId, requestId)
        _loadingSessions.value = loadingRequests.keys.toSet()
    }

    /** 在 [scope] 里为会话 [sessionId] 发起一个请求，记下它以便取消。 */
    internal fun launchRequest(sessionId: String, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(start = CoroutineStart.LAZY, block = block).also { job ->
            sessionRequestJobs[job] = sessionId
            // The job is created lazily so it is in sessionRequestJobs before it can run.
            // Otherwise the completion handler could fire before the put and leave a stale entry.
            job.invokeOnCompletion { sessionRequestJobs.remove(job) }
            job.start()
        }

    /** 取消会话 [sessionId] 在途的请求，并结束它的等待状态。 */
    internal fun cancelSessionRequests(sessionId: String) {
        // Cancels every tracked job for the session and drops its loading entry whatever the
        // requestId. Their later finishLoading calls then find nothing to remove.
        sessionRequestJobs.filterValues { it == sessionId }.keys.forEach { it.cancel() }
        loadingRequests.remove(sessionId)
        _loadingSessions.value = loadingRequests.keys.toSet()
    }

    /** 在应用里弹出一条提示。 */
    internal fun onShowToast(text: String) {
        // Toasts must be shown on the main thread; the Context comes from the Koin global
        // container.
        scope.launch(Dispatchers.Main) { Toast.makeText(GlobalContext.get().get<Context>(), text, Toast.LENGTH_SHORT).show() }
    }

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
        // A missing turn needs no work, so returning true stops any retry.
        val turn = repository.replyTurns.get(replyTurnId) ?: return true
        // 会话或来源消息已删除（撤回）时没有可回复的内容。
        val session = repository.getSession(turn.sessionId) ?: return true
        // A turn with no sourceMessageId is treated as done as well.
        val source = turn.sourceMessageId?.let { repository.getMessageById(it) } ?: return true
        // A fresh token for each run; later writes check it to tell whether this run still owns
        // the turn.
        val leaseToken = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // The lease runs REPLY_LEASE_MS, five minutes, from now.
        if (!repository.replyTurns.claim(replyTurnId, leaseToken, now + REPLY_LEASE_MS, now)) {
            // 还没到重试时间的轮次稍后再来；其余（已完成、已取消、他处执行中）都不必再做。
            return repository.replyTurns.get(replyTurnId)?.status !in setOf("pending", "failed")
        }
        return try {
            // 礼物的回复轮次：模型收到的是礼物（与图片的样子），不是礼物消息本身。
            val asked = Gift.parse(source.content)?.takeIf { turn.triggerKind == "gift" }?.let { giftPrompt(it, settings) } ?: source.content
            // The source id is excluded and also marks where history stops, because its content
            // goes again as the final user message.
            val apiMessages = buildApiMessages(session, asked, setOf(source.id), source.id, turn.mode)
            val reply = generateCompletePrivateReply(apiMessages, turn.mode, "PrivateChat")
            // The parsed reply is re-encoded and cleaned, so the stored ai_json holds only the
            // fields OfflineModeResponse knows.
            val rawJson = sharedUtils.aiService.cleanJson(json.encodeToString(OfflineModeResponse.serializer(), reply))
            sharedUtils.trackTokens("private", apiMessages, rawJson)
            completeReplyTurn(session, repository.getNextMessageId(), rawJson, turn.mode, reply, replyTurnId, leaseToken)
            // Maintenance is queued only after the turn is completed.
            schedulePrivatePostReplyMaintenance(session)
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops, and the turn is not released
            // as failed here.
            throw e
        } catch (e: Exception) {
            val current = repository.replyTurns.get(replyTurnId)
            // 租约已被取消或接手：这里什么也不写。
            if (current?.leaseToken != leaseToken) return true
            // The error text is the exception class name plus at most 120 characters of its
            // message.
            val error = "${e.javaClass.simpleName}:${e.message?.take(120)}"
            DebugLogger.diagnostic("PrivateChat/ReplyTurnFailed", "turn=$replyTurnId,attempt=${current.attemptCount},error=$error")
            // With MAX_REPLY_ATTEMPTS at 3, attemptCount 2 releases the turn for retry and returns
            // false. attemptCount 3 fails it for good and returns true.
            val last = current.attemptCount >= MAX_REPLY_ATTEMPTS
            val later = System.currentTimeMillis()
            repository.replyTurns.release(replyTurnId, leaseToken, later, error, later, fail = last)
            // 礼物回应失败时礼物卡片本身标为失败（显示重试），其余回复留一条失败提示。
            if (last && turn.triggerKind == "gift") repository.updateMessageType(source.id, "gift_reply_failed")
            else if (last) savePrivateFailure(session.id, repository.getNextMessageId(), turn.mode, e)
            last
        }
    }

    /**
     * 会话的上下文维护（ContextMaintenanceWorker 调用）：回复后维护跑完一遍，再补昨日日志、整理存档。
     * 摘要仍处于失败状态或存档没整理完时返回 false，由 Worker 稍后重试；成功后清掉撤回留下的重建标记。
     */
    suspend fun runContextMaintenance(session: ChatSession): Boolean {
        // The session joins the same pending set that schedulePrivatePostReplyMaintenance fills.
        privateMaintenancePending.add(session.id)
        // coroutineScope returns only after every child launched in the passed scope finishes, so
        // the daily log and archives come after the whole maintenance pass.
        coroutineScope { runPrivatePostReplyMaintenance(session, this) }
        generateDailyIfDue()
        // Archives are summarised before the summary state is checked. Either unfinished state
        // returns false and leaves the rebuild flag set.
        if (!summarizePendingArchives()) return false
        if (settings.getRollingSummaryStatus(session.id).state == "failed") return false
        settings.putBoolean("context_rebuild_pending_${session.id}", false)
        return true
    }

    /** 登记一次回复后维护；该会话没有在跑的维护任务时启动一个。 */
    internal fun schedulePrivatePostReplyMaintenance(session: ChatSession) {
        // The session is added to the pending set before looking for a job, so a call made while a
        // job runs is still recorded.
        privateMaintenancePending.add(session.id)
        // The lazy job is put in the map before start. Calling start on a job that is already
        // running does nothing, so concurrent calls share one job.
        privateMaintenanceJobs.computeIfAbsent(session.id) {
            scope.launch(start = CoroutineStart.LAZY) {
                runPrivatePostReplyMaintenance(session, this)
                generateDailyIfDue()
            }
        }.start()
    }

    /** 到 [retryAt] 再试一次失败的短期摘要；同一会话只排一个。 */
    internal fun schedulePrivateSummaryRetry(session: ChatSession, retryAt: Long) {
        // Same pattern as maintenance: a retry already in the map is not replaced.
        privateSummaryRetryJobs.computeIfAbsent(session.id) {
            scope.launch(start = CoroutineStart.LAZY) { privateSummaryRetryCoroutine(this, retryAt, session) }
        }.start()
    }

    /** 今天（北京时间）还没写过日志时，为昨天的私聊写日志。 */
    private suspend fun generateDailyIfDue() {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is compared with the stored
        // dailySummaryDate.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        if (settings.dailySummaryDate != today) generateDailyIfNeeded(today)
    }

    /** 在会话里留一条失败提示（不进入提示词历史），用户可据此重发。 */
    internal suspend fun savePrivateFailure(sessionId: String, id: Long, mode: String, error: Exception? = null) {
        // The reason is the first 80 characters of the error message after a full-width colon.
        // With no error, or a null message, the content is the prefix alone.
        val reason = error?.message?.take(80)?.let { "：$it" }.orEmpty()
        repository.sendMessage(
            sessionId,
            ChatMessage(id = id, sessionId = sessionId, senderName = "系统", content = "回复失败$reason", type = "send_failed", mode = mode)
        )
    }

    private companion object {
        /**
         * Five minutes, 300,000 ms.
         */
        const val REPLY_LEASE_MS = 5 * 60_000L
        /**
         * A turn that fails at or beyond this attempt count is not released for another try.
         */
        const val MAX_REPLY_ATTEMPTS = 3
    }
}
