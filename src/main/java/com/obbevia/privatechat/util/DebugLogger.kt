/*
 * Keeps two bounded in-memory histories, plain log entries and step-by-step operations, each
 * published as a StateFlow that a screen can collect. Every write goes through an atomic update
 * that appends and then trims, so the oldest items drop out first. An operation is created by
 * beginOperation. The id it returns is the only handle for adding steps and modules or finishing
 * it, and calls with an id that is not in the list change nothing. Categories are computed once,
 * at write time, from the tag or feature name.
 */
package com.obbevia.privatechat.util

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 诊断日志与操作日志，保存在内存中供调试日志页列出。每条记录带有 OperationFilter 的分类标签
 * （聊天、动态与日记、记忆、客服、异常），无法归类的记录为 null，只在"全部"中出现。
 */
object DebugLogger {
    /** 一条普通日志或诊断记录。 */
    data class Entry(
        val time: Long,
        val tag: String,
        val message: String,
        val diagnostic: Boolean,
        val category: String?,
    )

    /** 操作中的一步，例如 "模型请求 / 成功"。 */
    data class Step(val time: Long, val feature: String, val stage: String, val status: String, val detail: String)

    /** 附在操作上的一段完整文本，例如最终保存的内容。 */
    data class Module(val title: String, val content: String, val highlight: Boolean)

    /** 一次用户可见的操作；结束前 status 为 "进行中"。 */
    data class Operation(
        val id: String,
        val feature: String,
        val target: String,
        val mode: String,
        val category: String?,
        val startedAt: Long,
        val status: String = "进行中",
        val summary: String = "",
        val finishedAt: Long = 0L,
        val steps: List<Step> = emptyList(),
        val modules: List<Module> = emptyList(),
    )

    /**
     * takeLast keeps the newest 500, so e.g. the 501st entry pushes out the oldest one.
     */
    private const val MAX_ENTRIES = 500
    /**
     * An operation trimmed away while still running is simply gone; later steps or finish calls
     * for its id are ignored.
     */
    private const val MAX_OPERATIONS = 200
    /**
     * The counter suffix keeps ids distinct when two operations begin in the same millisecond.
     */
    private val nextId = AtomicLong()
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    private val _operations = MutableStateFlow<List<Operation>>(emptyList())

    /** Oldest first. */
    val entries: StateFlow<List<Entry>> = _entries
    val operations: StateFlow<List<Operation>> = _operations

    // 标签按首段归类；"Special/" 开头或含"特殊"的归为异常
    private val categories = listOf(
        "客服" to listOf("Support", "客服"),
        "记忆" to listOf("Memory", "记忆"),
        "动态与日记" to listOf("Moment", "Diary", "动态", "日记"),
        "聊天" to listOf("Chat", "Context", "InnerThoughts", "聊", "看穿眼镜"),
    )

    /**
     * The 异常 rule is tested first, so "Special/Memory/x" is 异常, not 记忆. Otherwise only the part
     * before the first '/' is searched, by substring, and list order breaks ties:
     * "SupportMemory/x" contains both "Support" and "Memory" and becomes 客服 because that pair
     * comes first. Names matching nothing, such as "ProblemCheck/x", return null.
     */
    fun categoryOf(name: String): String? {
        if (name.startsWith("Special/") || "特殊" in name) return "异常"
        val head = name.substringBefore('/')
        return categories.firstOrNull { (_, keys) -> keys.any { it in head } }?.first
    }

    fun log(tag: String, message: String) = record(tag, message, diagnostic = false)

    fun diagnostic(tag: String, detail: String) = record(tag, detail, diagnostic = true)

    /**
     * MutableStateFlow.update re-runs its lambda if another thread changed the list in between, so
     * concurrent writers do not overwrite each other's entries.
     */
    private fun record(tag: String, message: String, diagnostic: Boolean) = _entries.update {
        (it + Entry(System.currentTimeMillis(), tag, message, diagnostic, categoryOf(tag))).takeLast(MAX_ENTRIES)
    }

    /** 清空全部日志与操作记录（调试日志页的"清空"）。 */
    fun clear() {
        // Ids handed out earlier now match nothing, so steps or finish calls for operations
        // started before the clear are ignored.
        _entries.value = emptyList()
        _operations.value = emptyList()
    }

    /** Starts an operation on [target] in [mode] and returns its id for the calls below. */
    fun beginOperation(feature: String, target: String, mode: String): String {
        // Combines wall-clock time with the process-wide counter; the counter is not reset by
        // clear.
        val id = "op_${System.currentTimeMillis()}_${nextId.incrementAndGet()}"
        // The category is taken from the feature name, not the target, and stays fixed for the
        // operation's lifetime.
        val operation = Operation(id, feature, target, mode, categoryOf(feature), System.currentTimeMillis())
        _operations.update { (it + operation).takeLast(MAX_OPERATIONS) }
        return id
    }

    /**
     * Steps are appended in call order with their own timestamps; nothing checks that the
     * operation is still running.
     */
    fun conversationStep(operationId: String, feature: String, stage: String, status: String, detail: String) =
        change(operationId) { it.copy(steps = it.steps + Step(System.currentTimeMillis(), feature, stage, status, detail)) }

    fun attachOperationModule(operationId: String, title: String, content: String, highlight: Boolean = false) =
        change(operationId) { it.copy(modules = it.modules + Module(title, content, highlight)) }

    /**
     * The status is not checked first, so a second finish call overwrites status, summary and
     * finishedAt.
     */
    fun finishOperation(operationId: String, status: String, summary: String) =
        change(operationId) { it.copy(status = status, summary = summary, finishedAt = System.currentTimeMillis()) }

    /** Ids no longer kept (or never begun) are ignored. */
    private fun change(operationId: String, transform: (Operation) -> Operation) = _operations.update { list ->
        list.map { if (it.id == operationId) transform(it) else it }
    }
}
