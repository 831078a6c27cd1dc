/*
 * Generates and stores one moment for an operator. It builds a system prompt from the persona,
 * current Beijing time, trigger label and moment memory, then asks the model up to two times
 * through requestAttemptChat. The first non-blank reply is inserted on the IO dispatcher, the
 * moments list is refreshed, and the moment is passed to memory ingestion when both memory flags
 * are on. refreshMomentsNow reloads the list without shrinking what is already loaded.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 让干员发一条朋友圈动态：生成、保存并刷新动态列表，返回新动态的 id。模型两次都没给出正文时为 null；
 * 请求失败时抛出。[onResult] 收到每次模型调用的结果（用量统计）；[debugOpId] 非空时提示词挂到这次调试操作上。
 */
internal suspend fun MainViewModel.generateOneForOpSync(
    op: Operator,
    trigger: MomentTriggerType,
    debugOpId: String? = null,
    onResult: (SharedUtils.ChatCallResult) -> Unit = {}
): Long? {
    // Private-chat memory is included only when settings allow it for moments.
    val memory = buildMomentMemoryContext(op, settings.isMemoryInjectionAllowed("moment", MemorySourceKind.PRIVATE_CHAT.name))
    val prompt = buildString {
        appendLine("你是${op.name}。${op.privatePrompt.ifBlank { op.description }}")
        appendLine("现在是${sharedUtils.beijingPromptTime()}，你要发一条朋友圈动态（${trigger.label}）。")
        if (memory.isNotBlank()) appendLine(memory)
        append("用${op.name}的口吻写一条 20 到 80 字的动态，只输出动态正文。")
    }
    debugOpId?.let { DebugLogger.attachOperationModule(it, "提示词", prompt) }
    val messages = listOf(AiMessage("system", prompt), AiMessage("user", "发一条朋友圈动态。"))
    // attempt is 0 and then 1. Every result goes to onResult, even a blank one, so usage covers
    // failed attempts too.
    for (attempt in 0..1) {
        val result = requestAttemptChat(messages, attempt)
        onResult(result)
        // Whitespace and straight or curly quotes are stripped, so a reply made only of quotes
        // counts as blank and triggers the second attempt.
        val content = result.content.trim().trim('"', '“', '”').trim()
        if (content.isBlank()) continue
        val moment = Moment(operatorId = op.id, operatorName = op.name, content = content, createdAt = System.currentTimeMillis())
        // insertMoment returns the new row id. That id is returned and copied onto the moment
        // before ingestion.
        val momentId = withContext(Dispatchers.IO) { repository.moments.insertMoment(moment) }
        refreshMomentsAfterOpSync()
        ingestMomentIfEnabled(moment, momentId)
        return momentId
    }
    return null
}

/**
 * 发动态时参考的记忆：近期朋友圈里与干员有关的动态；[includePrivate] 时再加上与用户私聊的最近一份每日摘要。
 */
internal suspend fun MainViewModel.buildMomentMemoryContext(op: Operator, includePrivate: Boolean): String =
    buildCommenterMemoryContext(op.id, null, op.name, includePrivate)

/** 重新读入动态列表的前几页（至少 20 条，不少于已加载的条数）。 */
internal suspend fun MainViewModel.refreshMomentsNow() {
    // Reloads from offset 0 with a page size of at least 20. For example, 35 loaded rows reload
    // 35, and 5 loaded rows reload 20.
    appState.refreshMoments(repository.getMomentsPaged(maxOf(20, appState.moments.value.size), 0))
}

private suspend fun MainViewModel.ingestMomentIfEnabled(moment: Moment, momentId: Long) {
    // Both memory flags must be on, or the moment is not ingested.
    if (settings.memoryV2Enabled && settings.momentMemoryGenerationEnabled) {
        memoryV2Pipeline.ingestMoment(moment.copy(id = momentId))
    }
}
