/*
 * Wraps the chat model call and the prompt material that several features share. Each call to chat
 * or chatResult reads provider, URL, model name and key from SettingsRepository at that moment and
 * passes them to AIService.chatCompletion, so a settings change applies to the next request; chat
 * only drops the usage that chatResult returns. ChatUsageSummary adds up attempts and reported
 * tokens that callers feed into it, while trackTokens stores character-based estimates from
 * estimateTokens in settings under per-category keys. buildRecentSocialContext combines the
 * memory-injection setting, the repository's recent moments and the current operator list into one
 * prompt block.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.Usage
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.shared.settings.SettingsRepository
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 各功能共用的模型调用与提示词材料：按当前对话模型设置发请求、记录用量、北京时间、近期社交动态。
 * [operators] 每次调用时读取，取到的是当下的干员列表。
 */
class SharedUtils(
    val aiService: AIService,
    private val settings: SettingsRepository,
    private val repository: ChatRepository,
    private val operators: () -> List<Operator>
) {
    /** 一次模型调用的正文与服务端报告的用量；没报告用量时 [usage] 为 null。 */
    data class ChatCallResult(val content: String, val usage: Usage? = null) {
        /**
         * Both cache counts pass through from usage and stay null when the server reported no
         * usage, so a caller can tell "not reported" apart from zero.
         */
        val promptCacheHitTokens: Int? get() = usage?.promptCacheHitTokens
        val promptCacheMissTokens: Int? get() = usage?.promptCacheMissTokens
    }

    /** 一轮生成里各次调用的累计：尝试次数与服务端报告的 token 数。 */
    class ChatUsageSummary {
        /**
         * attempts moves only through recordAttempt, and record never touches it, so a caller
         * counts each try separately from adding that try's tokens.
         */
        var attempts = 0
            private set
        var promptTokens = 0
            private set
        var completionTokens = 0
            private set

        fun recordAttempt() {
            attempts++
        }

        fun record(result: ChatCallResult) {
            // A result without usage adds 0 to both totals, so the sums cover only calls whose
            // server reported usage.
            promptTokens += result.usage?.promptTokens ?: 0
            completionTokens += result.usage?.completionTokens ?: 0
        }
    }

    /** 以当前对话模型设置做一次非流式调用，返回回复正文（没有 choice 时为空串）；请求失败时抛出。 */
    suspend fun chat(messages: List<AiMessage>, requestType: String, maxTokens: Int? = null, temperature: Double = 0.95): String =
        chatResult(messages, requestType, maxTokens, temperature).content

    /** 同 [chat]，另带回服务端报告的用量。 */
    suspend fun chatResult(
        messages: List<AiMessage>,
        requestType: String,
        maxTokens: Int? = null,
        temperature: Double = 0.95
    ): ChatCallResult {
        // Errors from chatCompletion are not caught here and reach the caller.
        val response = aiService.chatCompletion(
            providerId = settings.provider,
            customUrl = settings.customUrl,
            modelName = settings.modelName,
            messages = messages,
            apiKey = settings.apiKey,
            requestType = requestType,
            temperature = temperature,
            maxTokens = maxTokens
        )
        // Only the first choice is used; a missing choice list, an empty one or a null content all
        // become an empty string.
        return ChatCallResult(response.choices?.firstOrNull()?.message?.content.orEmpty(), response.usage)
    }

    /** 对话模型配置缺了什么；配置可用时为 null。 */
    fun chatConfigurationError(): String? = when {
        // The custom-URL check comes first, so a custom provider with neither URL nor key reports
        // only the missing URL.
        settings.provider == "custom" && settings.customUrl.isBlank() -> "未填写自定义接口地址"
        settings.apiKey.isBlank() -> "未填写 API Key"
        else -> null
    }

    /**
     * 把一次调用估算的输入、输出 token 数累加到 [category] 名下，供用量统计读取。
     * 键：token_usage_keys（出现过的类别）、token_usage_in_<类别>、token_usage_out_<类别>。
     */
    fun trackTokens(category: String, messages: List<AiMessage>, output: String) {
        // The category joins the stored key set before its counters grow, so readers can list
        // every category that has counts.
        settings.putStringSet("token_usage_keys", settings.getStringSet("token_usage_keys") + category)
        val input = messages.sumOf { estimateTokens(it.content) }
        settings.putLong("token_usage_in_$category", settings.getLong("token_usage_in_$category", 0L) + input)
        settings.putLong("token_usage_out_$category", settings.getLong("token_usage_out_$category", 0L) + estimateTokens(output))
    }

    /** 粗略估算：汉字等宽字符各算 1 个 token，其余字符 4 个算 1 个。 */
    fun estimateTokens(text: String): Int {
        // Example: "你好ab" has 2 characters at or above 0x2E80 and 2 others, giving 2 + (2 + 3) / 4
        // = 3; the +3 rounds the narrow part up, so a single Latin letter still counts as 1.
        val wide = text.count { it.code >= 0x2E80 }
        return wide + (text.length - wide + 3) / 4
    }

    /** 提示词里的当前北京时间，例如 "2025年3月8日 星期六 14:05"。 */
    fun beijingPromptTime(): String =
        ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).format(PROMPT_TIME)

    /**
     * 近三天朋友圈里由这些干员发布或提到他们的动态，按与 [queryText] 共有的字数排序（同分时新的在前），
     * 取前 [maxMemories] 条写成提示词材料。[targetBook] 场景不注入动态记忆，或没有相关动态时为空串。
     */
    suspend fun buildRecentSocialContext(
        operatorIds: Set<String>,
        queryText: String,
        maxMemories: Int,
        targetBook: String
    ): String {
        // When the target book forbids moment memories, the method returns before it reads the
        // repository.
        if (!settings.isMemoryInjectionAllowed(targetBook, MemorySourceKind.MOMENT.name)) return ""
        // The cutoff is 3 × 86,400,000 ms = 259,200,000 ms before now.
        val since = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L
        val names = operators().associate { it.id to it.name }
        // Only the first 50 moments of the first page are read, and the three-day and operator
        // filters run on those alone.
        val related = repository.getMomentsPaged(50, 0).filter { moment ->
            moment.createdAt >= since &&
                (moment.operatorId in operatorIds || moment.mentionedIds().any { it in operatorIds })
        }
        if (related.isEmpty()) return ""
        // Whitespace is dropped and repeated characters collapse into a set, so a moment scores
        // one point per character of its content found anywhere in the query: query "下雨 了" against
        // content "雨下了雨" scores 4.
        val queryChars = queryText.filterNot { it.isWhitespace() }.toSet()
        // The sort is stable, so moments with equal scores keep the repository's order.
        val lines = related.sortedByDescending { moment -> moment.content.count { it in queryChars } }
            .take(maxMemories)
            .map { moment ->
                val mentioned = moment.mentionedIds().mapNotNull { names[it] }
                // Mentioned ids that are missing from the current operator list are dropped, and
                // the bracket appears only when at least one name resolved.
                val mention = if (mentioned.isEmpty()) "" else "（提到${mentioned.joinToString("、")}）"
                "- ${moment.operatorName}$mention：${moment.content}"
            }
        return "【近期朋友圈】\n" + lines.joinToString("\n")
    }

    /**
     * The mention field is a comma-separated string: "a, ,b" yields [a, b], and an empty string
     * yields no ids.
     */
    private fun Moment.mentionedIds(): List<String> =
        mentionedOperatorIds.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private companion object {
        val PROMPT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE HH:mm", Locale.CHINA)
    }
}
