/*
 * Sets one day's automatic content by Beijing date and hands each item to WorkManager.
 * ensureTodayPlanSuspending is keyed on a "<cycle>-plan" marker in dailyDeliveries, so a day is
 * planned at most once. Each planned delivery becomes a delayed unique DailyContentWorker. A
 * "plan" job set just after the next midnight carries the schedule on to the next day.
 * ensureTodayPlan runs the same work on a background scope and only logs failures.
 */
package com.obbevia.privatechat.automation

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 每日内容计划（按北京时间的自然日）。每天第一次调用时定下当天的投递：有动态权限的干员里随机
 * dailyMomentTarget 名各发一条朋友圈；开启主动聊天且全员允许时，一名有私聊会话的干员主动发一条私聊，
 * 两小时后对方仍未回复就追问一次。计划写进 daily_deliveries，每项投递排一个 DailyContentWorker，
 * 另排一个次日零点后的 "plan" 任务定下一天的计划。
 */
object DailyContentScheduler {
    private const val HOUR = 60L * 60L * 1000L
    private val zone = ZoneId.of("Asia/Shanghai")
    private val cycleFormat = DateTimeFormatter.ofPattern("yyyyMMdd")
    /**
     * SupervisorJob keeps one failed plan job from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class Delivery(val type: String, val operatorId: String, val at: Long) {
        // The id looks like "20250308-moment-<operatorId>" and is also used inside the unique work
        // name.
        fun id(cycle: String) = "$cycle-$type-$operatorId"
    }

    /** 当天的周期 id：北京时间的日期，例如 "20250308"。 */
    fun cycleId(now: Long = System.currentTimeMillis()): String = date(now).format(cycleFormat)

    /** 在后台确保当天的计划存在，不等它完成（启动任务用）；要等时 join 返回的任务。 */
    fun ensureTodayPlan(context: Context, repository: ChatRepository, settings: SettingsRepository): Job =
        scope.launch {
            runCatching { ensureTodayPlanSuspending(context, repository, settings) }.onFailure { error ->
                DebugLogger.diagnostic("DailyContent/PlanFailed", "error=${error.javaClass.simpleName}:${error.message?.take(120)}")
            }
        }

    /** 当天的计划还没有时定下、写入并为各项投递排好任务；已有时什么也不做。 */
    suspend fun ensureTodayPlanSuspending(
        context: Context,
        repository: ChatRepository,
        settings: SettingsRepository,
        now: Long = System.currentTimeMillis()
    ) {
        val cycle = cycleId(now)
        val planId = "$cycle-plan"
        if (repository.dailyDeliveries.exists(planId)) return
        val day = date(now)
        // 在 [fromHour, toHour) 里、一分钟以后随机取一个时刻；这段时间已经过去时为 null。
        fun randomTime(fromHour: Int, toHour: Int): Long? {
            // The start is pushed to at least one minute from now, and nextLong never returns
            // `to`. Called at 21:30, randomTime(8, 22) picks between 21:31 and 22:00. Called at
            // 21:59:30 it returns null.
            val from = maxOf(startOf(day) + fromHour * HOUR, now + 60_000L)
            val to = startOf(day) + toHour * HOUR
            return if (from < to) Random.nextLong(from, to) else null
        }

        val operators = repository.getAllOperatorsSync()
        // Shuffling and then taking gives a random set of up to the target, and a negative target
        // takes none. Late in the day mapNotNull drops every pick whose window has passed.
        val deliveries = operators.filter { settings.getOperatorDynPermission(it.id) }.shuffled()
            .take(settings.dailyMomentTarget.coerceAtLeast(0))
            .mapNotNull { op -> randomTime(8, 22)?.let { Delivery("moment", op.id, it) } }
            .toMutableList()
        if (settings.idleProactiveChatEnabled && settings.proactivePermissionAll) {
            val chatted = repository.getAllSessionsSync().map { it.operatorId }.toSet()
            val op = operators.filter { it.id in chatted }.randomOrNull()
            // Because the private time falls before 21:00, its two-hour follow-up lands before
            // 23:00 on the same day.
            val at = randomTime(10, 21)
            if (op != null && at != null) {
                deliveries += Delivery("private", op.id, at)
                deliveries += Delivery("private_follow_up", op.id, at + 2 * HOUR)
            }
        }
        // When writePlan reports false, this call enqueues no work.
        if (!repository.dailyDeliveries.writePlan(planId, deliveries.map { it.id(cycle) }, now)) return

        val workManager = WorkManager.getInstance(context)
        deliveries.forEach {
            val data = workDataOf("type" to it.type, "operatorId" to it.operatorId, "deliveryId" to it.id(cycle), "cycle" to cycle)
            // The delay is the time left until the chosen moment. With KEEP, a delivery already
            // queued under this name is not added again.
            enqueue(workManager, "daily-content-${it.id(cycle)}", it.at - now, data)
        }
        val nextDay = startOf(day.plusDays(1))
        // The next plan job is due one minute after the next Beijing midnight. Its name holds that
        // day's cycle, so each day has one such job.
        enqueue(workManager, "daily-content-plan-${cycleId(nextDay)}", nextDay + 60_000L - now, workDataOf("type" to "plan"))
        DebugLogger.log("DailyContent/Plan", "cycle=$cycle, deliveries=${deliveries.joinToString { it.id(cycle) }}")
    }

    private fun enqueue(workManager: WorkManager, name: String, delay: Long, data: Data) {
        val request = OneTimeWorkRequestBuilder<DailyContentWorker>()
            .setInputData(data)
            .setInitialDelay(delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

    private fun date(now: Long): LocalDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()

    private fun startOf(day: LocalDate): Long = day.atStartOfDay(zone).toInstant().toEpochMilli()
}
