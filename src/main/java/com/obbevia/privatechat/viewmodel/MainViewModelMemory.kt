/*
 * Extension functions for the memory screen and for writing diaries. Impressions are active L3
 * memory items, read per operator through repository.memoryV2; edits and deletes go back to the
 * same store. writeDiary fills a fixed template by plain text replacement, asks the model at most
 * twice, stores the diary with a version for that operator and day, and queues it as a memory
 * source when both memory settings are on.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.Diary
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Operator
import java.time.LocalDate
import java.time.ZoneId

/** 各干员当前的长期印象（L3 记忆）。 */
suspend fun MainViewModel.getCurrentImpressions(): List<MemoryItem> {
    // One timestamp for all operators, so every query uses the same cutoff for active items.
    val now = System.currentTimeMillis()
    // One query per operator; results keep operator order.
    return operators.value.flatMap { repository.memoryV2.getActiveMemoryItemsByLevel("operator", it.id, MemoryLevel.L3, now) }
}

/** 改写一条印象；向量随之按新内容重建。 */
suspend fun MainViewModel.updateCurrentImpression(entry: MemoryItem, text: String) =
    repository.memoryV2.updateMemoryItemContent(entry, text.trim())

suspend fun MainViewModel.deleteOperatorMemoryItem(entry: MemoryItem) = repository.memoryV2.deleteMemoryItem(entry)

/** 日记提示词模板（场景 "diary"），占位符取自 PromptPlaceholderRegistry 为该场景列出的键。 */
private const val DIARY_TEMPLATE = "你是{{OPERATOR_NAME}}。{{OPERATOR_PERSONA}}\n今天是{{CURRENT_DATE}}。请以第一人称写一篇今天的日记" +
    "（{{DIARY_MIN_CHARS}}到{{DIARY_MAX_CHARS}}字），可以写到{{USER_NAME}}。\n【你对{{USER_NAME}}的长期印象】\n{{LONG_TERM_IMPRESSION}}\n" +
    "【最近和{{USER_NAME}}的私聊】\n{{PRIVATE_SUMMARY}}\n只输出日记正文。"

/**
 * 让模型以 [operator] 的口吻写今天的日记并保存（同一天再写是新的一版）；内容为空时再请求一次，仍为空则抛出。
 * 开启日记记忆时，日记排入记忆队列。
 */
suspend fun MainViewModel.writeDiary(operator: Operator): Diary {
    // Uses the operator's first session; if none exists, the private summary becomes "无".
    val session = repository.getAllSessionsSync().firstOrNull { it.operatorId == operator.id }
    val values = mapOf(
        "OPERATOR_NAME" to operator.name,
        "OPERATOR_PERSONA" to operator.description.ifBlank { operator.title },
        "CURRENT_DATE" to LocalDate.now(BEIJING).toString(),
        "DIARY_MIN_CHARS" to "150",
        "DIARY_MAX_CHARS" to "400",
        "USER_NAME" to userProfile.nickname,
        "LONG_TERM_IMPRESSION" to memoryV2Pipeline.buildPrivateStableImpression(operator.id).ifBlank { "无" },
        "PRIVATE_SUMMARY" to (session?.let { repository.getShortTermMemory(it.id)?.content } ?: "无"),
    )
    // Each key replaces every occurrence of its placeholder, in map order; a placeholder with no
    // entry stays in the text.
    val prompt = values.entries.fold(DIARY_TEMPLATE) { text, (key, value) -> text.replace("{{$key}}", value) }
    // The second request, typed "DiaryContentRetry", is sent only if the first trimmed reply is
    // empty; an exception from chat propagates without a retry.
    val content = listOf("Diary", "DiaryContentRetry").firstNotNullOfOrNull { type ->
        sharedUtils.chat(listOf(AiMessage("user", prompt)), type).trim().takeIf { it.isNotEmpty() }
    } ?: error("日记内容为空")
    val date = values.getValue("CURRENT_DATE")
    val now = System.currentTimeMillis()
    // Counts earlier diaries for this operator and date; two already written today gives version
    // 3.
    val version = repository.diaries.getAllDiaries().count { it.operatorId == operator.id && it.date == date } + 1
    val diary = Diary(operatorId = operator.id, operatorName = operator.name, content = content, date = date, version = version, createdAt = now)
    val id = repository.diaries.insertDiary(diary)
    // The diary becomes a memory source only when both settings are on; its source key carries the
    // new row id.
    if (settings.memoryV2Enabled && settings.diaryMemoryGenerationEnabled) {
        repository.memoryV2.enqueueSource(MemorySourceKind.DIARY, "operator", operator.id, "diary_$id", content, now, now)
    }
    // The returned copy carries the id that insertDiary produced.
    return diary.copy(id = id)
}

/**
 * Fixed zone used for the diary date.
 */
private val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")
