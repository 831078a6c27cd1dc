/*
 * Runs MainViewModel's startup work as an extension function, using its repository, settings and
 * appState. A try block repairs operators, reschedules reply turns, moment wakeups, context
 * maintenance and knowledge-base imports, then prunes stale hidden ids and loads sessions; an
 * Exception there is logged and swallowed, and several sub-steps sit in their own runCatching so
 * they fail alone. Flag-guarded one-time migrations then run, each writing its boolean flag only
 * after its work. Last, the daily plan is ensured, auto group chats are refreshed, and once the
 * plan job finishes, today's moments are generated if the shared autoGenerating flag can be
 * claimed.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import com.obbevia.privatechat.util.DebugLogger

/**
 * MainViewModel 初始化时执行的启动任务。
 */
internal suspend fun MainViewModel.runStartupTasks(application: Application) {
    // An exception from any unwrapped step skips the rest of this block, but the flag-guarded
    // steps after the catch still run.
    try {
        // 确保预置干员存在
        repository.insertPresetOperators()

        repository.ensurePresetOperators(
            deletedPresetIds = settings.getStringSet("deleted_preset_operator_ids")
        )

        // 从会话中恢复缺失的干员记录
        val recovered = repository.recoverMissingOperatorsFromSessions()
        // Runs after recovery so the in-memory operator list includes recovered records; a failure
        // here is ignored.
        runCatching { appState.refreshOperators(repository.getAllOperatorsSync()) }
        if (recovered > 0) {
            DebugLogger.diagnostic(
                tag = "Startup/RoleRecoveryVerificationNeeded",
                detail = "recovered=$recovered"
            )
        }

        // 清理遗留的 reply turn
        runCatching { repository.cleanupOrphanedReplyTurns() }
            .onSuccess { removed ->
                if (removed > 0) {
                    DebugLogger.diagnostic(
                        tag = "Startup/OrphanReplyTurnCleanup",
                        detail = "removed=$removed"
                    )
                }
            }
            .onFailure { error ->
                // 清理失败不应阻塞启动，但要留下诊断线索。
                DebugLogger.diagnostic(
                    tag = "Startup/OrphanReplyTurnCleanupFailed",
                    detail = "error=${error.javaClass.simpleName}:${error.message?.take(120)}"
                )
            }

        // 重新调度过去 24 小时内可重试的回复轮次
        runCatching {
            val now = System.currentTimeMillis()
            // since is now minus 86,400,000 ms, so only turns in the last 24 hours are considered.
            val since = now - 24L * 60L * 60L * 1000L
            val turnIds = repository.retryableReplyTurnIds(now = now, since = since)
            // An exception while scheduling one turn stops the loop for the rest and goes to
            // onFailure, so the diagnostic count is never logged.
            for (turnId in turnIds) {
                com.obbevia.privatechat.automation.ManualReplyScheduler.scheduleTurn(
                    application = application,
                    replyTurnId = turnId
                )
            }
            if (turnIds.isNotEmpty()) {
                DebugLogger.diagnostic(
                    tag = "Startup/ReplyTurnReconcile",
                    detail = "rescheduled=${turnIds.size}"
                )
            }
        }.onFailure { error ->
            DebugLogger.diagnostic(
                tag = "Startup/ReplyTurnReconcileFailed",
                detail = "error=${error.javaClass.simpleName}:${error.message?.take(120)}"
            )
        }

        // 为待处理的朋友圈回复重新挂上唤醒
        repository.replyTurns.pendingMomentTurnIds().forEach { turnId ->
            val turn = repository.replyTurns.get(turnId)
            // If the turn is missing or has no nextAttemptAt, at becomes 0L, a time already in the
            // past.
            com.obbevia.privatechat.automation.MomentReplyScheduler.schedule(
                context = application,
                id = turnId,
                at = turn?.nextAttemptAt ?: 0L
            )
        }

        // 为待重建或失败且允许自动重试的会话重新调度上下文维护
        repository.getAllSessionsSync().forEach { session ->
            val status = settings.getRollingSummaryStatus(session.id)
            val rebuildPending = settings.getBoolean("context_rebuild_pending_${session.id}")
            // A pending rebuild flag reschedules whatever the status is. A "failed" status
            // reschedules only when summaryAutoRetryEnabled is set. Any other case is skipped.
            val shouldReschedule = rebuildPending ||
                (status.state == "failed" && settings.summaryAutoRetryEnabled)
            if (shouldReschedule) {
                // isGroup comes only from the operatorId prefix "group", and the trigger time is
                // the status's nextRetryAt.
                com.obbevia.privatechat.automation.ContextMaintenanceScheduler.schedule(
                    context = application,
                    sessionId = session.id,
                    isGroup = session.operatorId.startsWith("group"),
                    triggerAtMillis = status.nextRetryAt
                )
            }
        }

        // 恢复仍处于 processing 状态的知识库导入
        runCatching {
            val all = repository.knowledgeBases.getAll()
            val processing = all.filter { it.indexStatus == "processing" }
            // When knowledgeBaseImportService is null, nothing is resumed, but the count is still
            // logged as resumed.
            processing.forEach { kb ->
                knowledgeBaseImportService?.resumeBackgroundProcessing(kb)
            }
            if (processing.isNotEmpty()) {
                DebugLogger.diagnostic(
                    tag = "Startup/KnowledgeBaseResume",
                    detail = "resumed=${processing.size}"
                )
            }
        }.onFailure { error ->
            // 启动兜底不应阻断主流程，但要给出诊断线索。
            DebugLogger.diagnostic(
                tag = "Startup/KnowledgeBaseResumeFailed",
                detail = "error=${error.javaClass.simpleName}:${error.message?.take(120)}"
            )
        }

        // 拉取 session 列表时过滤已删除会话的 hiddenIds 残留
        val sessions = repository.getAllSessionsSync()
        val sessionIdSet = sessions.map { it.id }.toSet()
        // Example: hiddenIds {a, b, x} with sessions {a, b} becomes {a, b}. The sizes differ (3 vs
        // 2), so the set is written back; an unchanged set skips the write.
        val cleanedHiddenIds = settings.hiddenIds.filter { it in sessionIdSet }.toSet()
        if (cleanedHiddenIds.size != settings.hiddenIds.size) {
            settings.hiddenIds = cleanedHiddenIds
        }

        // 加载会话
        appState.refreshAllSessions(sessions, cleanedHiddenIds)

        // 诊断日志：记录启动恢复成功
        DebugLogger.log(
            "Startup/RoleRecovery",
            "recovered=$recovered, operatorCount=${repository.getAllOperatorsSync().size}, sessionCount=${repository.getAllSessionsSync().size}"
        )
    } catch (e: Exception) {
        // 诊断日志：记录启动恢复失败
        DebugLogger.diagnostic(
            tag = "Startup/RoleRecoveryFailed",
            detail = "error=${e.javaClass.simpleName}:${e.message?.take(180)}"
        )
        DebugLogger.diagnostic(
            tag = "Special/StartupRecoveryFailed",
            detail = "error=${e.javaClass.simpleName}:${e.message?.take(180)}"
        )
    }

    // 初始化默认权限：先全部关闭，再为默认干员开启。
    if (!settings.getBoolean("permissions_initialized", false)) {
        // Order matters. Every operator is first switched off, then the ten listed ids that exist
        // are switched on. The flag is written last, so an interrupted run repeats the whole step.
        settings.applyContextMode("standard")
        val allOperators = repository.getAllOperatorsSync()
        allOperators.forEach { op ->
            settings.putOperatorDynPermission(op.id, false)
        }
        val defaultRoleIds = setOf(
            "amiya", "kaltsit", "suzuran", "shu", "muelsyse",
            "exusiai", "priestess", "goldenglow", "zhuang_fangyi", "loxy"
        )
        allOperators.forEach { op ->
            if (op.id in defaultRoleIds) {
                settings.putOperatorDynPermission(op.id, true)
            }
        }
        settings.putBoolean("permissions_initialized", true)
    }

    // 默认开启主动聊天；若用户已手动关闭，则不会覆盖这次选择。
    if (!settings.getBoolean("proactive_default_on_v1", false)) {
        settings.idleProactiveChatEnabled = true
        // 新默认开启主动模式时，全员权限也一次性开启，
        // 仅在此次首启迁移时执行，用户后续手动关闭不会被覆盖。
        settings.proactivePermissionAll = true
        // This flag is set only after both values are forced on, so later launches leave whatever
        // the user chose.
        settings.putBoolean("proactive_default_on_v1", true)
    }

    // 迁移旧版关系数据
    repository.migrateOldRelationships()

    // 初始化预置群聊（仅一次）
    if (!settings.getBoolean("preset_groups_initialized", false)) {
        // 已完成初始隐藏的安装跳过预置群聊初始化
        val alreadyInitialized = settings.getBoolean("initial_hidden_done", false)
        // If initial_hidden_done is already true, no preset groups are created.
        // preset_groups_initialized is still set, so this check never runs again.
        if (!alreadyInitialized) {
            repository.initPresetGroups()
        }
        settings.putBoolean("preset_groups_initialized", true)
    }

    // 一次性隐藏预置群聊
    if (!settings.getBoolean("initial_hidden_done", false)) {
        // On a first install this runs right after the preset groups are created in the same
        // launch. It adds group_elite to the ids already stored and keeps them.
        val presetGroupIds = listOf("group_elite")
        val currentHidden = settings.hiddenIds.toMutableSet()
        currentHidden.addAll(presetGroupIds)
        settings.hiddenIds = currentHidden
        settings.putBoolean("initial_hidden_done", true)
    }

    // 确保当天内容计划存在
    val todayPlan = com.obbevia.privatechat.automation.DailyContentScheduler.ensureTodayPlan(
        context = application,
        repository = repository,
        settings = settings
    )

    // 启动时刷新自动群聊
    refreshAutoGroupChats()

    // 当天的投递时段已过、计划没排下的动态，等计划写好后随即补发
    todayPlan.join()
    // join waits for the plan job before generating. compareAndSet lets only the caller that flips
    // autoGenerating from false to true start generation.
    if (MainViewModel.autoGenerating.compareAndSet(false, true)) autoGenerateTodayMoments()
}
