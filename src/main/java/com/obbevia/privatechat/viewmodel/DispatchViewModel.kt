/*
 * Runs timed dispatch missions. startDispatch stores a record, takes the budget and asks the model
 * for an opening. checkActiveDispatches later writes each segment whose time has come, then asks
 * for an ending that pays out a capped reward. Every model reply goes through reply(), which
 * parses JSON, falls back to the raw text and publishes member moods to operatorStates.
 * generatingSegments is the shared guard that stops two passes from writing the same segment or
 * ending at once. Each write re-reads the record and checks its status, so a record that changed
 * in the meantime is left untouched.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.DispatchRepository
import com.obbevia.privatechat.shared.model.DispatchOperatorState
import com.obbevia.privatechat.shared.model.DispatchRecord
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 派遣：花龙门币派干员出任务，模型写开场、到时写各段进展，任务时长过后写结局并结算收益。
 * 状态：generating（开场生成中）→ active（进行中）→ completed；开场失败时为 cancelled。
 * 由 [MainViewModel] 持有，生成跑在它的 [scope] 里；到期的进展由常驻循环经 [checkActiveDispatches] 补写。
 */
class DispatchViewModel(
    val repository: ChatRepository,
    val settings: SettingsRepository,
    val sharedUtils: SharedUtils,
    private val scope: CoroutineScope
) {
    /**
     * ignoreUnknownKeys stops extra fields in the model's JSON from failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 全部派遣，最近开始的在前。 */
    val dispatches: Flow<List<DispatchRecord>> = repository.dispatches.allDispatches()

    /**
     * Keyed by dispatch id. Each reply that has moods replaces that id's list, and nothing in this
     * class removes an entry.
     */
    private val _operatorStates = MutableStateFlow<Map<String, List<DispatchOperatorState>>>(emptyMap())
    /** 各派遣中成员此刻的情绪，取自模型最近一次回复。 */
    val operatorStates: StateFlow<Map<String, List<DispatchOperatorState>>> = _operatorStates.asStateFlow()

    /** 正在生成的段（"<id>#<段号>"，结局为 "<id>#end"），防止同一段同时生成两次。 */
    internal val generatingSegments: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 模型的回复：正文、成员情绪；结局另有带回的龙门币与物品。 */
    @Serializable
    private data class DispatchReply(
        val story: String = "",
        val operators: List<DispatchOperatorState> = emptyList(),
        val reward: Int = 0,
        val items: List<String> = emptyList()
    )

    /**
     * 开始派遣：记下开场生成中的任务并扣除预算，再请模型写开场；写好后任务开始计时。
     * 开场失败时退还预算、任务记为已取消。[onComplete] 收到 null 表示已出发，否则是失败原因。返回任务 id。
     */
    fun startDispatch(taskType: String, durationHours: Int, budget: Int, operatorIds: List<String>, onComplete: (String?) -> Unit): String {
        // The id is returned at once, before the record is inserted, while the rest runs in the
        // coroutine.
        val id = UUID.randomUUID().toString()
        scope.launch {
            // budgetSpent and started record how far the start got, so the finally block knows
            // whether cleanup is needed and whether the budget was taken.
            var budgetSpent = false
            var started = false
            var error: String? = null
            try {
                // With 3 segments the duration is split into 4 slots. For example, 8 hours gives
                // an interval of 7,200,000 ms, so segments fall due at 2, 4 and 6 hours and the
                // ending after 8.
                val record = DispatchRecord(
                    id, taskType, durationHours, budget, operatorIds = operatorIds.joinToString(","), status = "generating",
                    startTime = System.currentTimeMillis(), totalSegments = SEGMENTS,
                    segmentInterval = durationHours * HOUR_MS / (SEGMENTS + 1)
                )
                // The record is stored as generating before the balance check, so a failed check
                // still leaves a row for the finally block to settle.
                repository.insertDispatch(record)
                check(settings.lmb >= budget) { "龙门币不足" }
                settings.addLmb(-budget)
                budgetSpent = true
                val reply = reply(id, generateDispatchStartRawResult(prompt(taskType, durationHours, budget, operatorIds, "请写任务开场：成员集合、出发与最初的见闻。")))
                // startTime is reset here, so the mission clock starts when the opening is
                // written, not when it was requested.
                repository.insertDispatch(record.copy(status = "active", logChain = reply.story, startTime = System.currentTimeMillis()))
                started = true
            } catch (e: Exception) {
                // Cancellation is rethrown. The finally block still runs its cleanup under
                // NonCancellable.
                if (e is CancellationException) throw e
                error = e.message ?: "派遣启动失败"
            } finally {
                // NonCancellable lets the cleanup's suspend calls finish even if the launch was
                // cancelled.
                if (!started) withContext(NonCancellable) { finishStartDispatch(budgetSpent, id) }
            }
            // error is null on success. A cancelled start never reaches this line, so onComplete
            // is not called.
            notifyStartResult(onComplete, error)
        }
        return id
    }

    /** 开场生成中的任务改为已取消并退还预算；其他状态的任务不动。 */
    internal suspend fun cancelGeneratingWithRefund(id: String, note: String) {
        // Only records still in generating are touched. A repeat call, or a record that already
        // went active, returns here, so the budget is refunded at most once.
        val dispatch = repository.getDispatch(id)?.takeIf { it.status == "generating" } ?: return
        repository.insertDispatch(dispatch.copy(progress = 0, result = note, status = "cancelled", endTime = System.currentTimeMillis()))
        settings.addLmb(dispatch.budget)
    }

    /** 续写第 [round] 段进展并记入日志；任务已不在进行或这段已写过时不记。 */
    internal suspend fun generateDispatchProgressSuspend(
        id: String, taskType: String, budget: Int, operatorIds: List<String>, round: Int, summary: String, recentPlot: String
    ) {
        val dispatch = repository.getDispatch(id) ?: return
        val prompt = prompt(
            taskType, dispatch.durationHours, budget, operatorIds,
            "【开场摘要】$summary\n【已有经过】\n${recentPlot.takeLast(PLOT_CHARS)}\n请续写第${round}段进展（共${dispatch.totalSegments}段），承接已有经过，不要写结局。"
        )
        val reply = reply(id, generateDispatchProgressRawResult(prompt))
        // The record is re-read after the slow model call. If the mission is no longer active, or
        // progress already reached this round, the reply is dropped and the segment is not
        // appended twice.
        val current = repository.getDispatch(id)?.takeIf { it.status == "active" && it.progress < round } ?: return
        // progress is set to round rather than incremented, and the new segment is appended to the
        // existing log.
        repository.insertDispatch(current.copy(logChain = current.logChain + DispatchRepository.segment(round, reply.story), progress = round))
    }

    /**
     * 补写进行中任务已到时的进展，全部写完且时长已过的写结局并发放收益。一次失败只记日志，下一轮再试。
     */
    suspend fun checkActiveDispatches() {
        // One timestamp is taken for the whole pass, so the due and ending checks all use the same
        // moment.
        val now = System.currentTimeMillis()
        for (d in dispatches.first().filter { it.status == "active" }) {
            try {
                // coerceAtLeast(1) avoids dividing by zero. For example, an interval of 2 h and 5
                // h elapsed gives 2 due segments, never more than totalSegments.
                val due = ((now - d.startTime) / d.segmentInterval.coerceAtLeast(1)).toInt().coerceAtMost(d.totalSegments)
                var current = d
                while (current.progress < due) {
                    val segKey = "${d.id}#${current.progress + 1}"
                    // If another pass is already writing this segment, the loop stops and leaves
                    // the rest for a later pass.
                    if (!generatingSegments.add(segKey)) break
                    checkActiveDispatchSegment(current, current.progress, segKey)
                    // The loop continues only if the stored progress actually advanced; otherwise
                    // it stops instead of retrying the same segment in this pass.
                    current = repository.getDispatch(d.id)?.takeIf { it.progress > current.progress } ?: break
                }
                // The ending needs both conditions: all segments written, and the full duration
                // elapsed since the reset startTime.
                if (current.progress >= current.totalSegments && now >= current.startTime + current.durationHours * HOUR_MS) finish(current)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The message is cut to 120 characters. The dispatch stays active and is retried
                // on the next pass.
                DebugLogger.diagnostic("Dispatch/SegmentFailed", "id=${d.id},error=${e.javaClass.simpleName}:${e.message?.take(120)}")
            }
        }
    }

    /** 开场没写完就被打断（进程退出）的任务：取消并退还预算。 */
    internal suspend fun cancelInterruptedStarts() {
        // Every record still in generating is cancelled and refunded, so this should run only when
        // no start coroutine in this process is still writing its opening.
        dispatches.first().filter { it.status == "generating" }.forEach { cancelGeneratingWithRefund(it.id, "【启动中断，预算已退还】") }
    }

    /**
     * The id#end key lets only one ending run per dispatch. The key is released in finally even if
     * the model call fails, so a later pass can retry.
     */
    private suspend fun finish(d: DispatchRecord) {
        val key = "${d.id}#end"
        if (!generatingSegments.add(key)) return
        try {
            // The reward is capped at twice the budget. For example, a budget of 800 allows 0 to
            // 1600, so netProfit (reward minus budget) ranges from -800 to 800.
            val maxReward = d.budget * 2
            val reply = reply(d.id, generateDispatchEndRawResult(prompt(d.taskType, d.durationHours, d.budget, d.operatorIds.split(","),
                "【任务经过】\n${d.logChain.takeLast(PLOT_CHARS)}\n任务时间已到，请写结局：成果、收获与归途。" +
                    "reward 为带回的龙门币（0～${maxReward}的整数，视成果而定），items 为带回的物品名。"
            )))
            // If the mission is no longer active after the model call, nothing is written and no
            // reward is paid.
            val current = repository.getDispatch(d.id)?.takeIf { it.status == "active" } ?: return
            val reward = reply.reward.coerceIn(0, maxReward)
            repository.insertDispatch(current.copy(
                status = "completed", result = reply.story, netProfit = reward - d.budget,
                items = reply.items.joinToString("、"), endTime = System.currentTimeMillis()
            ))
            // Only the reward is added here. The budget was already deducted at start, so
            // netProfit is just recorded in the row.
            settings.addLmb(reward)
        } finally {
            generatingSegments.remove(key)
        }
    }

    /** 任务简报加上这一步的要求与输出格式。 */
    private suspend fun prompt(taskType: String, durationHours: Int, budget: Int, operatorIds: List<String>, ask: String): String {
        // Unknown operator ids are dropped, so the member count in the prompt can be smaller than
        // operatorIds.
        val members = operatorIds.mapNotNull { repository.getOperator(it) }
        // The budget tiers are up to 500, 501 to 1000, and above 1000.
        val level = when {
            budget <= 500 -> "紧缩"
            budget <= 1000 -> "常规"
            else -> "充足"
        }
        return """
            |你是罗德岛派遣任务的记录员，用第三人称叙述干员们外出执行任务的经过，贴合各人设定，情节具体可信。
            |【任务】$taskType，预计${durationHours}小时
            |【预算】${budget}龙门币（$level）
            |【成员】${members.joinToString("、") { it.name }}（${members.size}人）
            |${members.joinToString("\n") { "${it.name}：${it.title} ${it.description.take(80)}".trim() }}
            |$ask
            |正文${MIN_CHARS}～${MAX_CHARS}字。只输出一个 JSON 对象：
            |{"story":"正文","operators":[{"name":"成员名","emotion":"此刻情绪"}],"reward":0,"items":[]}
        """.trimMargin()
    }

    /** 解析回复；不是回复 JSON 时整段作为正文。记下成员情绪，空回复抛出。 */
    private fun reply(id: String, raw: String): DispatchReply {
        // Any cleanup or decoding failure gives an empty reply instead of throwing.
        val parsed = runCatching { json.decodeFromString(DispatchReply.serializer(), sharedUtils.aiService.cleanJson(raw)) }.getOrNull()
            ?: DispatchReply()
        // A blank story, from bad JSON or JSON without one, falls back to the whole raw text.
        // reward and items then keep their defaults of 0 and empty.
        val reply = if (parsed.story.isBlank()) parsed.copy(story = raw.trim()) else parsed
        check(reply.story.isNotBlank()) { "模型没有返回内容" }
        // Moods are published only when the reply lists some, so a reply without operators keeps
        // the previous moods for this id.
        if (reply.operators.isNotEmpty()) _operatorStates.update { it + (id to reply.operators) }
        return reply
    }

    companion object {
        const val HOUR_MS = 3_600_000L
        private const val SEGMENTS = 3
        private const val PLOT_CHARS = 1500
        private const val MIN_CHARS = 120
        private const val MAX_CHARS = 300
    }
}

/** 启动时续上次进程留下的派遣：开场被打断的退款取消，进行中的补写到时的进展与结局。 */
internal suspend fun MainViewModel.recoverDispatches() {
    // Interrupted starts are refunded first, then active missions are caught up to the current
    // time.
    dispatchViewModel.cancelInterruptedStarts()
    dispatchViewModel.checkActiveDispatches()
}
