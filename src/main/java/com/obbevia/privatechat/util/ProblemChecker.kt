/*
 * Runs a self-check of the app's database, settings and services and publishes per-stage progress.
 * start installs a new check id in active, seeds current with every stage of stageLabels as
 * PENDING, and launches three coroutines on a fresh IO scope stored in scopes. The database lane
 * then runs the probes one by one through its local stage helper, which marks each stage RUNNING
 * and then SUCCESS with the probe's text or FAILED with the thrown error's message. mark and
 * abandon do nothing once active holds another id, so a replaced check cannot overwrite the newer
 * one's progress. Probes read through a separate read-only SQLite connection, or through the
 * repository, its driver and services resolved from the global Koin container.
 */
package com.obbevia.privatechat.util

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obbevia.privatechat.data.PromptPlaceholderRegistry
import com.obbevia.privatechat.shared.data.AiReplyPreview
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.io
import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.db.shared.schema
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.measureSecureSettingsCommit
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.vector.VectorMemory
import com.obbevia.privatechat.shared.vector.VectorSearchRequest
import com.obbevia.privatechat.shared.vector.VectorStoreGateway
import com.obbevia.privatechat.viewmodel.AiSupportMessage
import com.obbevia.privatechat.viewmodel.ChatViewModel
import com.obbevia.privatechat.viewmodel.buildApiMessages
import com.obbevia.privatechat.viewmodel.buildApiMessagesSessionMessages
import com.obbevia.privatechat.viewmodel.generateCompletePrivateReply
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.GlobalContext

/**
 * 问题检查（自检），从调试日志页启动：数据库一线按顺序跑各个阶段，备份快照计时一线与它并行。
 * 每个探针对照真实的数据库、设置与服务检查它名字所说的一件事：返回的文字是通过时的说明，
 * 发现问题时抛出异常（阶段记为失败）。各阶段的状态记在 [current]，结果另经 DebugLogger 留档。
 */
object ProblemChecker {
    /** 一次检查的进度；各阶段按 [stageLabels] 的顺序预置为 PENDING，全部结束后 [finishedAt] 才不为 0。 */
    data class CheckProgress(
        val checkId: String = "",
        val startedAt: Long = 0L,
        val finishedAt: Long = 0L,
        val stages: Map<String, StageProgress> = emptyMap(),
    )

    /** 正在进行的检查；没有时为 null。 */
    val active = AtomicReference<String?>(null)
    /**
     * Replaced wholesale by start and otherwise changed only through atomic update, so a screen
     * collecting it sees whole snapshots keyed by stage id.
     */
    val current = MutableStateFlow(CheckProgress())
    /**
     * One scope per check id. clearCheckScope cancels it, and privateChatProbe looks it up so its
     * background model request can outlive its own stage.
     */
    private val scopes = ConcurrentHashMap<String, CoroutineScope>()

    private const val DATABASE = "rhodes.db"
    /**
     * Operator and session ids created by probes begin with this, which is how
     * cleanupStaleChatProbes finds leftovers from an interrupted check.
     */
    private const val PROBE_PREFIX = "problem_probe_"
    /**
     * This stage is never run by the lane's stage helper; privateChatProbe and the lane mark it
     * directly.
     */
    private const val AI_STAGE = "private_ai_probe"

    /** 阶段 id 与页面上的名称，按运行顺序。 */
    val stageLabels = linkedMapOf(
        "stale_probe_cleanup" to "清理自检残留",
        "database_open" to "打开数据库",
        "database_schema" to "表结构",
        "environment" to "运行环境",
        "native_database_read" to "直接读取数据库",
        "repository_database_read" to "经仓库读取数据库",
        "native_backup_tables" to "备份表",
        "session_integrity" to "会话完整性",
        "session_message_audit" to "会话消息",
        "recover_contacts" to "恢复通讯录",
        "persistent_state" to "持久状态",
        "prompt_template_integrity" to "提示词占位符",
        "prompt_trace" to "提示词追踪",
        "private_pipeline_context" to "私聊上下文",
        "private_pipeline_history" to "私聊历史",
        "private_chat_probe" to "私聊读写",
        AI_STAGE to "私聊模型回复",
        "memory_items_stats" to "记忆条目统计",
        "knowledge_base_sql_count" to "知识库数量",
        "knowledge_base_sql_metadata" to "知识库索引状态",
        "knowledge_base_sql_content_size" to "知识库内容大小",
        "knowledge_base_metadata" to "知识库元数据",
        "knowledge_base_assignments" to "知识库分配",
        "knowledge_base_chunks" to "知识库分块",
        "knowledge_base_readiness" to "知识库就绪",
        "vector_config" to "向量配置",
        "vector_sql_count" to "向量数量",
        "vector_sql_invalid_rows" to "无效向量",
        "vector_sql_signature_size" to "向量签名与维度",
        "vector_diagnostics" to "向量检索",
        "vector_embedding_gateway" to "向量接口",
        "local_embedding" to "本机向量计算",
        "support_manual" to "客服问答",
        "support_transcript" to "客服记录",
        "backup_memories" to "备份：记忆",
        "backup_anchors" to "备份：记忆锚点",
        "backup_memory_items" to "备份：记忆条目",
        "backup_moments" to "备份：动态",
        "backup_moment_likes" to "备份：点赞",
        "backup_moment_comments" to "备份：评论",
        "backup_diaries" to "备份：日记",
        "backup_archives_display" to "备份：存档与显示记录",
        "backup_gifts" to "备份：礼物",
        "backup_dispatches" to "备份：派遣",
        "backup_mahjong" to "备份：麻将",
        "backup_settings" to "备份：设置",
        "backup_shared_experiences" to "备份：共同经历",
        "backup_snapshot_timing" to "备份快照耗时",
    )

    /** 备份包含的表及其正文列。 */
    private val backupTables = listOf(
        TableSpec("operators", listOf("name", "description", "privatePrompt", "groupPrompt")),
        TableSpec("chat_sessions", listOf("operatorName", "lastMessage")),
        TableSpec("chat_messages", listOf("content")),
        TableSpec("relationships", listOf("note")),
        TableSpec("memories", listOf("content")),
        TableSpec("memory_anchors", listOf("content")),
        TableSpec("memory_items", listOf("content", "rawJson")),
        TableSpec("moments", listOf("content")),
        TableSpec("moment_likes", listOf("operatorName")),
        TableSpec("moment_comments", listOf("content")),
        TableSpec("diaries", listOf("content")),
        TableSpec("chat_archives", listOf("messagesJson", "summary", "stateJson")),
        TableSpec("chat_history_segments", listOf("messagesJson")),
        TableSpec("chat_display_events"),
        TableSpec("gift_records", listOf("giftName")),
        TableSpec("dispatch_records", listOf("logChain", "items")),
        TableSpec("mahjong_saves", listOf("saveJson")),
        TableSpec("shared_experiences", listOf("content")),
        TableSpec("shared_experience_participants"),
        TableSpec("knowledge_bases", listOf("rawContent")),
        TableSpec("knowledge_base_chunks", listOf("content")),
        TableSpec("operator_knowledge_bases"),
    )

    fun progress(): CheckProgress = current.value

    /** 开始一次新检查（替换仍在进行的那次）：数据库一线、进度监视与五分钟放弃计时各占一个协程。 */
    fun start(context: Context, repository: ChatRepository, sharedUtils: SharedUtils, appState: AppStateHolder) {
        // The id is built from the start time alone, so it also names this check's probe rows
        // through PROBE_PREFIX.
        val checkId = "check_${System.currentTimeMillis()}"
        // getAndSet installs the new id atomically and returns the previous one, whose scope is
        // cancelled; any late mark from it is already ignored because active no longer matches.
        active.getAndSet(checkId)?.let(::clearCheckScope)
        // Seeding every stage as PENDING is what lets the lane test AI_STAGE for PENDING later,
        // and lets abandon tell unfinished stages apart.
        current.value = CheckProgress(checkId, System.currentTimeMillis(), stages = stageLabels.keys.associateWith { StageProgress() })
        // With a SupervisorJob, one failing child does not cancel the others, e.g. a crash in the
        // lane leaves the abandon timer running.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes[checkId] = it }
        // applicationContext is passed so the check does not hold on to an Activity for its whole
        // run.
        scope.launch { ProblemCheckStartStage(checkId, context.applicationContext, repository, sharedUtils, appState)(this) }
        scope.launch { ProgressWatcher(checkId).run() }
        scope.launch { AbandonTimer(checkId).run() }
    }

    /** 记下阶段状态；只对仍在进行的检查有效。结束的状态写进调试日志，失败与超时记为异常。 */
    fun mark(checkId: String, stage: String, status: ProblemStageStatus, elapsedMs: Long, detail: String) {
        // Stale check ids are dropped here, which is what keeps a cancelled or replaced check from
        // writing into current.
        if (active.get() != checkId) return
        val now = System.currentTimeMillis()
        val running = status == ProblemStageStatus.RUNNING
        current.update {
            // RUNNING stamps a fresh start. A later status keeps that start, or uses now if the
            // stage was never marked running, e.g. NOT_RUN, whose start and finish then coincide.
            val startedAt = if (running) now else it.stages[stage]?.startedAt ?: now
            it.copy(stages = it.stages + (stage to StageProgress(status, startedAt, if (running) 0L else now, elapsedMs, detail)))
        }
        // Only final statuses reach the debug log; RUNNING updates just the progress flow.
        if (running) return
        val failed = status == ProblemStageStatus.FAILED || status == ProblemStageStatus.TIMEOUT
        // The "Special/" prefix makes DebugLogger.categoryOf file failures and timeouts under 异常;
        // other results log as "ProblemCheck/<stage>", which matches no category and shows only
        // under 全部.
        DebugLogger.diagnostic((if (failed) "Special/" else "") + "ProblemCheck/$stage", "status=$status,elapsedMs=$elapsedMs,$detail")
    }

    /** 五分钟仍未结束：未完成的阶段记为放弃，检查就此结束。 */
    fun abandon(checkId: String) {
        if (active.get() != checkId) return
        // Stages that already finished (SUCCESS, FAILED, NOT_RUN and the like) keep their status;
        // only PENDING and RUNNING become ABANDONED.
        current.update { progress ->
            progress.copy(
                finishedAt = System.currentTimeMillis(),
                stages = progress.stages.mapValues { (_, stage) ->
                    if (stage.status == ProblemStageStatus.PENDING || stage.status == ProblemStageStatus.RUNNING) {
                        stage.copy(status = ProblemStageStatus.ABANDONED)
                    } else stage
                },
            )
        }
        // compareAndSet clears active only if it still holds this id, so a check started meanwhile
        // stays active.
        active.compareAndSet(checkId, null)
        DebugLogger.diagnostic("Special/ProblemCheck/abandoned", "checkId=$checkId")
        // Cancelling the scope also stops the lane and any background model request launched on
        // it.
        clearCheckScope(checkId)
    }

    fun clearCheckScope(checkId: String) {
        // remove-then-cancel makes a second call for the same id, or for an unknown id, a no-op.
        scopes.remove(checkId)?.cancel()
    }

    /** 数据库一线：各阶段依次运行，备份快照计时一线并行，等它也结束才返回。 */
    suspend fun runDatabaseLane(
        checkId: String,
        context: Context,
        repository: ChatRepository,
        sharedUtils: SharedUtils,
        appState: AppStateHolder,
    ) = coroutineScope {
        // Every lane stage goes through this helper, so each gets RUNNING, a measured elapsed
        // time, then exactly one of SUCCESS or FAILED.
        suspend fun stage(name: String, probe: suspend () -> Any?) {
            mark(checkId, name, ProblemStageStatus.RUNNING, 0L, "")
            val startedAt = System.currentTimeMillis()
            // The probe's value is stringified inside the action, so the success detail is the
            // text the probe returned; the failure branch below receives a Throwable.
            val result = runProbe { runDatabaseAction { probe().toString() } }
            val elapsed = System.currentTimeMillis() - startedAt
            // On failure the detail is the exception's message, or its class name when the message
            // is null; e.g. a failed check() shows the text of its lazy message.
            result.fold(
                { mark(checkId, name, ProblemStageStatus.SUCCESS, elapsed, it.toString()) },
                { mark(checkId, name, ProblemStageStatus.FAILED, elapsed, it.message ?: it.javaClass.simpleName) },
            )
        }
        // Launched before the sequential stages so the full backup read is timed alongside the
        // whole lane; awaitJob at the end keeps the lane from returning while it still runs.
        val timing = launch { stage("backup_snapshot_timing") { backupSnapshotTimingLane(repository, appState) } }
        // Runs first so probe rows and files left by an earlier, interrupted check do not skew the
        // counts taken by later stages.
        stage("stale_probe_cleanup") { StaleProbeCleanup(context, repository).run() }
        stage("database_open") { databaseOpenStage(context) }
        // Stage objects passed here in place of a lambda must themselves be the suspend () -> Any?
        // that the helper calls.
        stage("database_schema", DatabaseSchemaStage(context))
        stage("environment") { EnvironmentProbe(context).run() }
        stage("native_database_read") { NativeDatabaseReadProbe(context).run() }
        stage("repository_database_read") { RepositoryDatabaseReadProbe(repository).run() }
        stage("native_backup_tables") { NativeBackupTableProbe(context).run() }
        stage("session_integrity", SessionIntegrityStage(context))
        stage("session_message_audit", SessionMessageAuditStage(repository))
        // This stage writes: it can insert operators and refreshes the in-memory operator list.
        stage("recover_contacts", RecoverContactsStage(repository, appState))
        stage("persistent_state") { persistentStateStage(context, repository) }
        stage("prompt_template_integrity", PromptTemplateIntegrityStage(repository))
        stage("prompt_trace") { PromptTraceProbe(context).run() }
        stage("private_pipeline_context", PrivatePipelineContextProbeStage(repository))
        stage("private_pipeline_history", PrivatePipelineHistoryProbeStage(repository))
        // 模型没配置时私聊读写照常检查，模型回复记为未运行；读写失败时模型回复也不再进行。
        stage("private_chat_probe", PrivateChatProbeStage(context, checkId))
        // AI_STAGE is still PENDING here only when privateChatProbe threw before reaching its own
        // mark calls, e.g. when the written message was not read back; otherwise it is already
        // NOT_RUN or RUNNING.
        if (progress().stages[AI_STAGE]?.status == ProblemStageStatus.PENDING) {
            mark(checkId, AI_STAGE, ProblemStageStatus.NOT_RUN, 0L, "私聊读写未通过")
        }
        stage("memory_items_stats", MemoryItemsStatsProbeStage(context))
        stage("knowledge_base_sql_count", KnowledgeBaseSqlCountStage(context))
        stage("knowledge_base_sql_metadata", KnowledgeBaseSqlMetadataStage(context))
        stage("knowledge_base_sql_content_size", KnowledgeBaseSqlContentSizeStage(context))
        stage("knowledge_base_metadata", KnowledgeBaseMetadataProbeStage(repository))
        stage("knowledge_base_assignments") { knowledgeBaseAssignmentsStage(repository) }
        stage("knowledge_base_chunks") { knowledgeBaseChunksStage(repository) }
        stage("knowledge_base_readiness", KnowledgeBaseReadinessStage(repository))
        stage("vector_config") { VectorConfigProbe().run() }
        stage("vector_sql_count", VectorSqlCountStage(context))
        stage("vector_sql_invalid_rows", VectorSqlInvalidRowsStage(context))
        stage("vector_sql_signature_size", VectorSqlSignatureSizeStage(context))
        stage("vector_diagnostics", VectorDiagnosticsProbeStage())
        stage("vector_embedding_gateway", VectorEmbeddingGatewayProbeStage(checkId))
        stage("local_embedding") { LocalEmbeddingProbe().run() }
        // chatConfigurationError returns null when a chat model is configured; otherwise its text
        // goes into the NOT_RUN detail, and the support question is never sent.
        val modelMissing = sharedUtils.chatConfigurationError()
        if (modelMissing == null) stage("support_manual", SupportManualProbeStage(context))
        else mark(checkId, "support_manual", ProblemStageStatus.NOT_RUN, 0L, "未配置对话模型：$modelMissing")
        stage("support_transcript", SupportTranscriptProbeStage())
        stage("backup_memories") { backupMemoriesStage(repository) }
        stage("backup_anchors") { backupAnchorsStage(repository) }
        stage("backup_memory_items") { backupMemoryItemsStage(repository) }
        stage("backup_moments") { backupMomentsStage(repository) }
        stage("backup_moment_likes") { backupMomentLikesStage(repository) }
        stage("backup_moment_comments") { backupMomentCommentsStage(repository) }
        stage("backup_diaries") { backupDiariesStage(repository) }
        stage("backup_archives_display") { backupArchivesDisplayStage(repository) }
        stage("backup_gifts") { backupGiftsStage(repository) }
        stage("backup_dispatches") { backupDispatchesStage(repository) }
        stage("backup_mahjong", MahjongBackupProbeStage(repository))
        stage("backup_settings", SettingsBackupProbeStage(repository))
        stage("backup_shared_experiences", SharedExperiencesBackupProbeStage(repository))
        // The private model reply is not awaited; it runs on the check's scope and may finish
        // after this returns.
        awaitJob(timing)
    }

    // ── 数据库文件与结构 ──

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** 另开一条只读连接直接读数据库文件（不经应用的连接）。 */
    private fun <T> native(context: Context, read: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE).path, null, SQLiteDatabase.OPEN_READONLY).use(read)

    /**
     * Every column is read as a nullable string, whatever its SQL type; use closes the cursor even
     * if reading throws.
     */
    private fun SQLiteDatabase.rows(sql: String): List<List<String?>> = rawQuery(sql, null).use { cursor ->
        buildList { while (cursor.moveToNext()) add((0 until cursor.columnCount).map(cursor::getString)) }
    }

    /**
     * A null in the first column becomes an empty string, so callers never see null.
     */
    private fun SQLiteDatabase.strings(sql: String): List<String> = rows(sql).map { it[0].orEmpty() }

    /**
     * longForQuery returns the first column of the first row, which suits single COUNT(*) queries.
     */
    private fun SQLiteDatabase.long(sql: String): Long = DatabaseUtils.longForQuery(this, sql, null)

    /**
     * Unlike the SQLiteDatabase helpers, this goes through a SQLDelight driver with no bound
     * parameters and reads only column 0.
     */
    private fun SqlDriver.strings(sql: String): List<String> = executeQuery(null, sql, { cursor ->
        QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0).orEmpty()) })
    }, 0).value

    /**
     * Created on demand under the cache directory; cleanupOldProbes empties it at the start of
     * each check.
     */
    private fun probeDir(context: Context) = File(context.cacheDir, "problem_check").apply { mkdirs() }

    /** 每张表的列名；不含 SQLite 与 Android 自己的表。 */
    private fun schemaOf(query: (String) -> List<String>): Map<String, Set<String>> =
        query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'")
            .associateWith { query("SELECT name FROM pragma_table_info('$it')").toSet() }

    /**
     * The file is checked before opening, because opening a missing file read-only fails with a
     * less readable error.
     */
    fun databaseOpen(context: Context): String {
        val file = context.getDatabasePath(DATABASE)
        check(file.exists()) { "数据库文件不存在" }
        val version = native(context) { it.version.toLong() }
        // The expected version comes from the generated schema, so it changes with every schema
        // version.
        val expected = RhodesDatabase::class.schema.version
        check(version == expected) { "数据库版本 $version，应为 $expected" }
        // Size in whole kilobytes by integer division, e.g. 5,000 bytes shows as 4 KB.
        return "版本 $version，${file.length() / 1024} KB"
    }

    /** 与按当前结构新建的空库逐表逐列比较；迁移留下的多余表不算问题。 */
    fun databaseSchema(context: Context): String {
        // A SQLDelight driver with a null name builds a throwaway in-memory database from the
        // current schema, so the reference column sets always match this build of the app.
        val expected = AndroidSqliteDriver(RhodesDatabase::class.schema, context, null).use { driver -> schemaOf { driver.strings(it) } }
        val actual = native(context) { db -> schemaOf { db.strings(it) } }
        // A whole missing table is listed by name, a missing column as table.column; extra tables
        // or columns in the real database are ignored.
        val missing = expected.flatMap { (table, columns) ->
            actual[table]?.let { have -> (columns - have).map { "$table.$it" } } ?: listOf(table)
        }
        check(missing.isEmpty()) { "缺少：${missing.joinToString()}" }
        // Counts come from the real database, including any extra tables.
        return "${actual.size} 张表，${actual.values.sumOf { it.size }} 列"
    }

    fun environmentProbe(context: Context): String {
        val file = File(probeDir(context), "environment.tmp")
        // Writes the package name and reads it back to prove the cache directory is writable and
        // consistent.
        file.writeText(context.packageName)
        check(file.readText() == context.packageName) { "缓存目录读写不一致" }
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // 1,048,576 bytes per MB, by integer division.
        return "Android ${Build.VERSION.SDK_INT}，应用版本 $version，可用空间 ${context.filesDir.usableSpace / 1_048_576} MB"
    }

    fun nativeDatabaseReadProbe(context: Context): String = native(context) { db ->
        val result = db.strings("PRAGMA quick_check")
        check(result == listOf("ok")) { "完整性检查：${result.joinToString().take(200)}" }
        "干员 ${DatabaseUtils.queryNumEntries(db, "operators")}，会话 ${DatabaseUtils.queryNumEntries(db, "chat_sessions")}，" +
            "消息 ${DatabaseUtils.queryNumEntries(db, "chat_messages")}"
    }

    suspend fun repositoryDatabaseReadProbe(repository: ChatRepository): String {
        val sessions = repository.getAllSessionsSync()
        // One count query per session, so N sessions mean N round trips.
        val messages = sessions.sumOf { repository.countMessages(it.id) }
        return "干员 ${repository.getAllOperatorsSync().size}，会话 ${sessions.size}，消息 $messages"
    }

    /**
     * Only counts rows, so this stage fails only if the database cannot be opened or a table is
     * missing.
     */
    fun nativeBackupTableProbe(context: Context): String = native(context) { db ->
        backupTables.joinToString("，") { "${it.table} ${DatabaseUtils.queryNumEntries(db, it.table)}" }
    }

    // ── 会话与通讯录 ──

    private fun isPrivate(session: ChatSession) = !session.operatorId.startsWith("group")

    /** 私聊会话都要有干员，消息都要有会话。 */
    fun sessionIntegrity(context: Context): String = native(context) { db ->
        val orphans = db.strings(
            "SELECT id FROM chat_sessions WHERE operatorId NOT LIKE 'group%' AND operatorId NOT IN (SELECT id FROM operators)"
        )
        // Sessions with an operatorId starting with "group" are exempt from the operator check;
        // messages are strays when their sessionId matches no session at all.
        val strays = db.long("SELECT COUNT(*) FROM chat_messages WHERE sessionId NOT IN (SELECT id FROM chat_sessions)")
        check(orphans.isEmpty() && strays == 0L) { "干员缺失的会话：${orphans.joinToString().ifEmpty { "无" }}；没有会话的消息 $strays 条" }
        "${DatabaseUtils.queryNumEntries(db, "chat_sessions")} 个会话都有对应干员"
    }

    /** 逐条读出会话消息；AI 回复要能解析出可显示的文字。 */
    suspend fun sessionMessageAudit(repository: ChatRepository): String {
        val sessions = repository.getAllSessionsSync()
        var total = 0
        val broken = mutableListOf<String>()
        sessions.forEach { session ->
            repository.getMessagesSync(session.id).forEach {
                // Every message of every session is loaded, so this stage's time grows with the
                // whole history.
                total++
                if (it.type == "ai_json" && AiReplyPreview.extract(it.content, 50) == null) broken += "${session.operatorName}#${it.id}"
            }
        }
        // At most ten offending operatorName#id pairs are listed, while the count covers all of
        // them.
        check(broken.isEmpty()) { "无法解析的回复 ${broken.size} 条：${broken.take(10).joinToString()}" }
        return "${sessions.size} 个会话，$total 条消息"
    }

    /** 为干员已丢失的私聊会话补回干员，并刷新通讯录。 */
    suspend fun recoverContacts(repository: ChatRepository, holder: AppStateHolder): String {
        // Reads the number of operators the repository re-created from sessions, then pushes the
        // full operator list to the app state so the contacts view sees them.
        val recovered = repository.recoverMissingOperatorsFromSessions()
        holder.refreshOperators(repository.getAllOperatorsSync())
        return "补回干员 $recovered 位"
    }

    fun cleanupOldProbes(context: Context): String {
        // listFiles returns null for an unreadable directory, which counts as zero files;
        // subdirectories are deleted recursively and counted as one each.
        val files = probeDir(context).listFiles().orEmpty()
        files.forEach { it.deleteRecursively() }
        return "旧探针文件 ${files.size} 个"
    }

    suspend fun cleanupStaleChatProbes(repository: ChatRepository): String {
        // Matched by prefix on operatorId, which is the same id the private chat probe uses for
        // both its session and its operator.
        val sessions = repository.getAllSessionsSync().filter { it.operatorId.startsWith(PROBE_PREFIX) }
        val operators = repository.getAllOperatorsSync().filter { it.id.startsWith(PROBE_PREFIX) }
        // Sessions are removed before their operators, the reverse of the order in which the probe
        // creates them.
        sessions.forEach { deleteStaleChatSession(repository, it) }
        operators.forEach { deleteStaleOperator(repository, it) }
        return "残留自检会话 ${sessions.size} 个，干员 ${operators.size} 位"
    }

    // ── 设置与提示词 ──

    suspend fun persistentStateProbe(context: Context, repository: ChatRepository): String {
        // Resolved from the global Koin container, which must already be started.
        val settings = koin<SettingsRepository>()
        val sessions = repository.getAllSessionsSync()
        // Counts sessions whose rolling summary is marked failed and those flagged for a context
        // rebuild; both are read per session id.
        val failed = sessions.count { settings.getRollingSummaryStatus(it.id).state == "failed" }
        val rebuild = sessions.count { settings.getBoolean("context_rebuild_pending_${it.id}") }
        // Counts every key stored in the "app_settings" preferences file.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).all.size
        return "设置 $prefs 项，提交耗时 ${measureSecureSettingsCommit()} ms；摘要待重试 $failed 个，上下文待重建 $rebuild 个"
    }

    /** 干员提示词里的 {{占位符}} 都要是该场景支持的。 */
    suspend fun promptTemplateIntegrityProbe(repository: ChatRepository): String {
        // Matches {{name}} where name is one or more word characters, e.g. {{user}} yields "user";
        // placeholders with spaces or punctuation are not matched, so they go unchecked.
        val placeholder = Regex("""\{\{(\w+)}}""")
        val operators = repository.getAllOperatorsSync()
        // Each operator is checked twice, once against the private scene's allowed set and once
        // against the group scene's.
        val problems = operators.flatMap { op ->
            listOf("private" to op.privatePrompt, "group" to op.groupPrompt).flatMap { (scene, prompt) ->
                placeholder.findAll(prompt).map { it.groupValues[1] }
                    .filter { it !in PromptPlaceholderRegistry.allowed(scene) }.map { "${op.name}（$scene）{{$it}}" }.toList()
            }
        }
        check(problems.isEmpty()) { "不受支持的占位符：${problems.take(10).joinToString()}" }
        return "${operators.size} 位干员的提示词占位符均受支持"
    }

    /**
     * The view model is built on the caller's scope, so its coroutines end when that scope does.
     */
    private fun chatViewModel(repository: ChatRepository, scope: CoroutineScope) =
        ChatViewModel(repository, koin(), koin(), scope)

    /** 按最近的私聊拼出下一次回复要发的提示词，存进探针文件以便查看。 */
    suspend fun promptTraceProbe(context: Context): String = coroutineScope {
        val repository = koin<ChatRepository>()
        // Picks the private session with the newest lastTime; with none, the stage succeeds with a
        // note instead of failing.
        val session = repository.getAllSessionsSync().filter(::isPrivate).maxByOrNull { it.lastTime }
            ?: return@coroutineScope "暂无私聊会话"
        // "（自检）" stands in for the next user text, with an empty id set and the session's own
        // mode.
        val messages = chatViewModel(repository, this).buildApiMessages(session, "（自检）", emptySet(), null, session.mode)
        val trace = messages.joinToString("\n\n") { "[${it.role}]\n${it.content}" }
        // Overwritten on every run and deleted by cleanupOldProbes at the next check's first
        // stage.
        File(probeDir(context), "prompt_trace.txt").writeText(trace)
        "${session.operatorName}：${messages.size} 条消息，${trace.length} 字"
    }

    suspend fun privatePipelineContextProbe(repository: ChatRepository): String = coroutineScope {
        val vm = chatViewModel(repository, this)
        // first() is the system prompt; a session yielding no messages at all throws and fails the
        // stage.
        val sizes = repository.getAllSessionsSync().filter(::isPrivate)
            .map { vm.buildApiMessages(it, "", emptySet(), null, it.mode).first().content.length }
        "${sizes.size} 个私聊，系统提示最长 ${sizes.maxOrNull() ?: 0} 字"
    }

    suspend fun privatePipelineHistoryProbe(repository: ChatRepository): String = coroutineScope {
        val vm = chatViewModel(repository, this)
        // The configured number of history rounds is what bounds each session's count below.
        val rounds = koin<SettingsRepository>().privateContextRounds
        val counts = repository.getAllSessionsSync().filter(::isPrivate)
            .map { vm.buildApiMessagesSessionMessages(rounds, it, emptySet(), null).size }
        "${counts.size} 个私聊，回看 $rounds 轮共读到 ${counts.sum()} 条"
    }

    /**
     * 建一个自检干员与会话，写入一条消息再读回；模型已配置时在后台请求一次结构化私聊回复（记在
     * private_ai_probe，60 秒超时），结束后删掉自检数据。
     */
    suspend fun privateChatProbe(context: Context, checkId: String): String {
        // Dependencies come from Koin, not from the lane's arguments.
        val repository = koin<ChatRepository>()
        val sharedUtils = koin<SharedUtils>()
        // Tying the ids to checkId means leftovers from an interrupted run are found by prefix at
        // the next check's cleanup.
        val id = PROBE_PREFIX + checkId
        repository.insertOperator(Operator(id, "自检干员"))
        val session = ChatSession(id, id, "自检干员")
        repository.insertSession(session)
        val message = ChatMessage(id = repository.getNextMessageId(), sessionId = id, senderName = "我", content = "自检：请回复一句话", isMe = true)
        repository.sendMessage(id, message)
        // Deletes the session before the operator, and is called on every exit path that does not
        // throw earlier.
        suspend fun cleanup() {
            repository.deleteDiagnosticSession(id)
            repository.deleteOperator(id)
        }
        // The written message is searched for by id among everything read back; if it is absent
        // the probe rows are removed before the stage fails.
        if (repository.getMessagesSync(id).none { it.id == message.id }) {
            cleanup()
            error("写入的消息没有读回")
        }
        val written = "${context.getDatabasePath(DATABASE).name} 写入并读回 1 条消息"
        // A null scope means the check was replaced or abandoned while this stage ran.
        val scope = scopes[checkId]
        val modelMissing = sharedUtils.chatConfigurationError()
        if (scope == null || modelMissing != null) {
            cleanup()
            mark(checkId, AI_STAGE, ProblemStageStatus.NOT_RUN, 0L, "未配置对话模型：$modelMissing")
            return written
        }
        // Marked RUNNING before launching, so the lane's later PENDING test sees that this stage
        // has begun.
        mark(checkId, AI_STAGE, ProblemStageStatus.RUNNING, 0L, "")
        // Whichever of the timeout and the reply flips this first reports the result; the other
        // returns without marking.
        val completed = AtomicBoolean(false)
        val timeout = scope.launch { privateAiProbeTimeout(completed, checkId) }
        // Launched on the check's scope rather than the lane's, so runDatabaseLane does not wait
        // for it, and abandon or a new start cancels it.
        scope.launch {
            val startedAt = System.currentTimeMillis()
            val reply = runCatching {
                val vm = chatViewModel(repository, this)
                // The same session and message as the read/write test are used, in "online" mode.
                vm.generateCompletePrivateReply(vm.buildApiMessages(session, message.content, setOf(message.id), null, "online"), "online", "ProblemCheck")
            }
            val elapsed = System.currentTimeMillis() - startedAt
            // The timeout is cancelled and the probe rows are deleted whether the reply succeeded
            // or failed.
            timeout.cancel()
            cleanup()
            if (completed.compareAndSet(false, true)) {
                reply.fold(
                    { mark(checkId, AI_STAGE, ProblemStageStatus.SUCCESS, elapsed, "回复：${it.dialogue.take(40)}") },
                    { mark(checkId, AI_STAGE, ProblemStageStatus.FAILED, elapsed, "errorClass=${it.javaClass.simpleName},errorMessage=${it.message}") },
                )
            }
        }
        // Returns as soon as the read/write part passes, so this stage's success says nothing
        // about the model reply.
        return written
    }

    // ── 记忆与知识库 ──

    fun memoryItemsStatsProbe(context: Context): String = native(context) { db ->
        val levels = db.strings("SELECT memoryLevel || '/' || status || ' ' || COUNT(*) FROM memory_items GROUP BY memoryLevel, status")
        // Active items with an empty vectorId have no stored embedding.
        val missing = db.long("SELECT COUNT(*) FROM memory_items WHERE status = 'active' AND vectorId = ''")
        "${levels.joinToString("，").ifEmpty { "没有记忆条目" }}；缺向量的有效条目 $missing"
    }

    /**
     * Plain row counts for the three knowledge-base tables.
     */
    fun knowledgeBaseSqlCount(context: Context): String = native(context) { db ->
        listOf("knowledge_bases" to "知识库", "knowledge_base_chunks" to "分块", "operator_knowledge_bases" to "分配")
            .joinToString("，") { (table, label) -> "$label ${DatabaseUtils.queryNumEntries(db, table)}" }
    }

    /**
     * One "sourceType/indexStatus count" line per combination; an empty table gives the fallback
     * text.
     */
    fun knowledgeBaseSqlMetadata(context: Context): String = native(context) { db ->
        db.strings("SELECT sourceType || '/' || indexStatus || ' ' || COUNT(*) FROM knowledge_bases GROUP BY sourceType, indexStatus")
            .joinToString("，").ifEmpty { "没有知识库" }
    }

    /**
     * IFNULL turns the NULL sum of an empty table into 0; LENGTH counts characters for text
     * values.
     */
    fun knowledgeBaseSqlContentSize(context: Context): String = native(context) { db ->
        "原文 ${db.long("SELECT IFNULL(SUM(LENGTH(rawContent)), 0) FROM knowledge_bases")} 字，" +
            "分块 ${db.long("SELECT IFNULL(SUM(LENGTH(content)), 0) FROM knowledge_base_chunks")} 字"
    }

    suspend fun knowledgeBaseMetadataProbe(repository: ChatRepository): String {
        val books = repository.knowledgeBases.getAll()
        // One chunk query per knowledge base.
        val empty = books.filter { repository.knowledgeBases.getChunks(it.id).isEmpty() }
        return "知识库 ${books.size} 个，没有分块的 ${empty.size} 个"
    }

    suspend fun knowledgeBaseAssignmentsProbe(repository: ChatRepository): String {
        val books = repository.knowledgeBases.getAll().map { it.id }.toSet()
        val assignments = repository.getAllOperatorsSync().flatMap { repository.knowledgeBases.getAssignments(it.id) }
        // An assignment is dangling when its knowledgeBaseId matches no existing knowledge base.
        val dangling = assignments.filter { it.knowledgeBaseId !in books }
        check(dangling.isEmpty()) { "指向不存在知识库的分配：${dangling.joinToString { "${it.operatorId}→${it.knowledgeBaseId}" }}" }
        return "分配 ${assignments.size} 条，启用 ${assignments.count { it.enabled }} 条"
    }

    suspend fun knowledgeBaseChunksProbe(repository: ChatRepository): String {
        // Only chunks whose enabled value is non-zero are considered.
        val chunks = repository.knowledgeBases.getAll().flatMap { repository.knowledgeBases.getChunks(it.id) }.filter { it.enabled != 0L }
        val errors = chunks.filter { it.indexError.isNotEmpty() }
        // The message quotes only the first error, cut to 80 characters; the list is non-empty
        // whenever this message is built.
        check(errors.isEmpty()) { "索引失败的分块 ${errors.size} 个：${errors.first().indexError.take(80)}" }
        return "启用的分块 ${chunks.size} 个，待索引 ${chunks.count { it.indexedAt == 0L }} 个"
    }

    /** 就绪的知识库须是按当前向量设置索引的，否则检索时用不上。 */
    suspend fun knowledgeBaseReadinessProbe(repository: ChatRepository): String {
        val signature = koin<MemoryVectorService>().activeSignature
        val books = repository.knowledgeBases.getAll()
        val failed = books.filter { it.indexStatus == "failed" }.map { it.name }
        // A ready base indexed under a different embedding signature counts as stale, e.g. after
        // the vector provider or model is switched.
        val stale = books.filter { it.indexStatus == "ready" && it.indexedEmbeddingSignature != signature }.map { it.name }
        check(failed.isEmpty() && stale.isEmpty()) { "索引失败：${failed.joinToString()}；向量设置已变、需重建：${stale.joinToString()}" }
        return "就绪 ${books.count { it.indexStatus == "ready" }}/${books.size}"
    }

    // ── 向量 ──

    fun vectorConfigProbe(): String {
        val service = koin<MemoryVectorService>()
        val settings = koin<SettingsRepository>()
        // Only remote embedding needs a base URL and model name; local mode passes without them.
        if (service.usesRemoteEmbedding) {
            check(settings.vectorBaseUrl.isNotBlank() && settings.vectorModelName.isNotBlank()) { "远程向量未填写接口地址或模型" }
        }
        return "模式 ${service.providerType}，签名 ${service.activeSignature}"
    }

    fun vectorSqlCount(context: Context): String = native(context) { db ->
        db.strings("SELECT ownerType || ' ' || COUNT(*) FROM vector_memories GROUP BY ownerType").joinToString("，").ifEmpty { "没有向量" }
    }

    fun vectorSqlInvalidRows(context: Context): String = native(context) { db ->
        val rows = db.strings("SELECT embeddingJson FROM vector_memories")
        // A row that fails to parse, or parses to an empty list, counts as invalid.
        val invalid = rows.count { runCatching { Json.decodeFromString<List<Double>>(it) }.getOrNull().isNullOrEmpty() }
        check(invalid == 0) { "无法解析或为空的向量 $invalid 条" }
        "${rows.size} 条向量均可解析"
    }

    /** 同一签名下的向量维度须一致。 */
    fun vectorSqlSignatureSize(context: Context): String = native(context) { db ->
        val dimensions = db.rows("SELECT embeddingSignature, embeddingJson FROM vector_memories")
            .groupBy({ it[0].orEmpty() }, { it[1].orEmpty().count { c -> c == ',' } + 1 })
        // Dimensions are estimated by counting commas plus one, e.g. "[0.1,0.2,0.3]" gives 3. A
        // signature is flagged when its rows show more than one distinct dimension.
        val mixed = dimensions.filterValues { it.toSet().size > 1 }.keys
        check(mixed.isEmpty()) { "维度不一的签名：${mixed.joinToString()}" }
        // Rows with an empty signature are grouped under a placeholder label.
        dimensions.entries.joinToString("，") { "${it.key.ifEmpty { "（无签名）" }} ${it.value.size} 条/${it.value.first()} 维" }.ifEmpty { "没有向量" }
    }

    /** 写入一条自检向量再按同样的文字检索，应当以近乎 1 的相似度找回。 */
    suspend fun vectorDiagnosticsProbe(): String {
        val service = koin<MemoryVectorService>()
        val text = "罗德岛问题检查向量"
        // Fixed ids under PROBE_PREFIX, so repeated runs touch the same probe record.
        val memory = VectorMemory(PROBE_PREFIX + "vector", PROBE_PREFIX + "vectors", "probe", "probe", "probe", text)
        try {
            service.saveMemory(memory)
            val request = VectorSearchRequest(memory.collectionName, memory.ownerId, service.activeSignature, text, 1, 10, 0.0)
            // The search uses an embedding of the same text, and only the score of the probe's own
            // id counts.
            val score = service.searchWithEmbedding(request, service.embedForDiagnostics(text)).firstOrNull { it.id == memory.id }?.score
            // A missing hit gives a null score and fails, as does any score of 0.99 or below.
            check(score != null && score > 0.99) { "自检向量没有找回（相似度 $score）" }
            return "写入并找回自检向量，相似度 ${"%.3f".format(score)}"
        } finally {
            // finally removes the probe vector even when the check above fails.
            koin<VectorStoreGateway>().deleteByOwner(memory.collectionName, memory.ownerId)
        }
    }

    suspend fun vectorEmbeddingGatewayProbe(checkId: String): String {
        val service = koin<MemoryVectorService>()
        val startedAt = System.currentTimeMillis()
        // Including checkId makes the input text differ on every run.
        val embedding = service.embedForDiagnostics("问题检查 $checkId")
        check(embedding.isNotEmpty()) { "向量接口返回了空向量" }
        return "${service.providerType}：${embedding.size} 维，${System.currentTimeMillis() - startedAt} ms"
    }

    suspend fun localEmbeddingComputeProbe(): String {
        val service = koin<MemoryVectorService>()
        // Returns early in remote mode; nothing is computed on the device.
        if (service.usesRemoteEmbedding) return "使用远程向量，本机不计算"
        val embedding = service.embedForDiagnostics("罗德岛问题检查")
        // L2 norm, e.g. [0.6, 0.8] gives 1.0; the local embedding must be within 1e-6 of unit
        // length.
        val norm = sqrt(embedding.sumOf { it * it })
        check(abs(norm - 1.0) < 1e-6) { "本机向量没有归一化（长度 $norm）" }
        return "${embedding.size} 维，已归一化"
    }

    // ── 客服 ──

    /** 按客服的回复约定问模型一次，回复须是带 dialogue 的 JSON。 */
    suspend fun supportManualProbe(context: Context): String {
        val utils = koin<SharedUtils>()
        val prompt = listOf(
            AiMessage("system", "你是罗德岛的客服。只输出一个 JSON 对象：{\"dialogue\": \"给博士的回复\", \"redPacket\": 0}。"),
            AiMessage("user", "自检：${context.packageName} 的客服在线吗？"),
        )
        // Sent as a "support" request; this stage runs only when a chat model is configured.
        val raw = utils.chat(prompt, "support")
        // cleanJson runs before parsing; a parse error, a non-object or a missing dialogue key all
        // produce null.
        val dialogue = runCatching { Json.parseToJsonElement(utils.aiService.cleanJson(raw)).jsonObject["dialogue"]?.jsonPrimitive?.content }
            .getOrNull()
        // The failure message quotes the first 80 characters of the raw reply.
        check(!dialogue.isNullOrBlank()) { "客服回复不是约定的 JSON：${raw.take(80)}" }
        return "客服回复：${dialogue.take(40)}"
    }

    fun supportTranscriptProbe(): String {
        // Missing data defaults to "[]", so an empty transcript passes; malformed JSON throws and
        // fails the stage.
        val messages = Json.decodeFromString<List<AiSupportMessage>>(koin<SettingsRepository>().getString("support_transcript", "[]"))
        return "客服记录 ${messages.size} 条，未得到回复 ${messages.count { it.error.isNotEmpty() }} 条，" +
            "未领红包 ${messages.count { it.redPacket > 0 && !it.redPacketClaimed }} 个"
    }

    // ── 备份 ──

    /** 经应用自己的连接读出备份这些表要写的全部正文：行数与字数。 */
    private suspend fun backup(repository: ChatRepository, vararg tables: String): String =
        backupTables.filter { it.table in tables }.map { spec ->
            val size = spec.textColumns.joinToString(" + ") { "LENGTH($it)" }.ifEmpty { "0" }
            // Runs through repository.driver, the app's own connection, unlike native. The query
            // returns one "rows chars" string, which is split in two, e.g. "12 3400". A table with
            // no text columns sums 0, so its character count is 0.
            val (rows, chars) = io { repository.driver.strings("SELECT COUNT(*) || ' ' || IFNULL(SUM($size), 0) FROM ${spec.table}") }
                .single().split(' ')
            "${spec.table} $rows 行/$chars 字"
        }.joinToString("，")

    /**
     * Each of these probes reports only the table names it passes; a name missing from
     * backupTables adds nothing to the result.
     */
    suspend fun backupMemoriesProbe(repository: ChatRepository) = backup(repository, "memories")
    suspend fun backupAnchorsProbe(repository: ChatRepository) = backup(repository, "memory_anchors")
    suspend fun backupMemoryItemsProbe(repository: ChatRepository) = backup(repository, "memory_items")
    suspend fun backupMomentsProbe(repository: ChatRepository) = backup(repository, "moments")
    suspend fun backupMomentLikesProbe(repository: ChatRepository) = backup(repository, "moment_likes")
    suspend fun backupMomentCommentsProbe(repository: ChatRepository) = backup(repository, "moment_comments")
    suspend fun backupDiariesProbe(repository: ChatRepository) = backup(repository, "diaries")
    suspend fun backupGiftsProbe(repository: ChatRepository) = backup(repository, "gift_records")
    suspend fun backupDispatchesProbe(repository: ChatRepository) = backup(repository, "dispatch_records")

    /**
     * One stage covers three tables, joined into a single line.
     */
    suspend fun backupArchivesDisplayProbe(repository: ChatRepository) =
        backup(repository, "chat_archives", "chat_history_segments", "chat_display_events")

    suspend fun backupSharedExperiencesProbe(repository: ChatRepository) =
        backup(repository, "shared_experiences", "shared_experience_participants")

    /** 麻将存档须是可解析的 JSON。 */
    suspend fun backupMahjongProbe(repository: ChatRepository): String {
        // No save is not a problem; the stage passes with a note.
        val save = repository.getMahjongSave() ?: return "没有麻将存档"
        // Parsed only so that malformed JSON throws and fails the stage; the result is discarded.
        Json.parseToJsonElement(save.saveJson)
        return "麻将存档 ${save.saveJson.length} 字"
    }

    /** 设置随备份导出；隐藏的会话应当仍然存在。 */
    suspend fun backupSettingsProbe(repository: ChatRepository): String {
        val hidden = koin<SettingsRepository>().hiddenIds
        // Hidden ids that match no existing session are counted but do not fail the stage.
        val gone = hidden - repository.getAllSessionsSync().map { it.id }.toSet()
        return "设置 ${AndroidSettingsFactory.createSettings().size} 项，隐藏会话 ${hidden.size} 个（已不存在 ${gone.size} 个）"
    }

    suspend fun backupSnapshotTimingProbe(repository: ChatRepository, holder: AppStateHolder): String {
        val startedAt = System.currentTimeMillis()
        // Reads every backup table in one pass; the text is discarded and only the elapsed time is
        // kept.
        backup(repository, *backupTables.map { it.table }.toTypedArray())
        return "读完 ${backupTables.size} 张表用时 ${System.currentTimeMillis() - startedAt} ms；" +
            "内存中干员 ${holder.operators.value.size} 位，会话 ${holder.allSessions.value.size} 个"
    }
}
