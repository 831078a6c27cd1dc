/*
 * Wraps one ObservableSettings store in typed getters, putters and property delegates, so every
 * setting lives under a string key, often ending in a session, operator, group or scene id.
 * Structured values are stored as strings: string sets and turn states as JSON, and the auto-chat
 * plan as "token|revision|round". The read-then-write helpers addLmb and purchaseNewspaper are
 * @Synchronized on the instance, so they are serialized only among callers sharing that one
 * repository, not across separate instances over the same store.
 */
package com.obbevia.privatechat.shared.settings

import com.obbevia.privatechat.shared.model.GroupTurnState
import com.obbevia.privatechat.shared.model.PrivateTurnState
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.boolean
import com.russhwolf.settings.int
import com.russhwolf.settings.string
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 应用设置：所有键值都存放在同一个 ObservableSettings 中（Android 上即 SharedPreferences），
 * 所以新建的实例读到的是同一份数据。
 */
class SettingsRepository(private val settings: ObservableSettings) : AtomicSettingsBatch {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode into the current
     * turn-state classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializer for the JSON arrays that getStringSet and putStringSet exchange.
     */
    private val stringSet = SetSerializer(String.serializer())

    /** 滚动摘要的状态；只有 "failed" 会等到 nextRetryAt 再重试。 */
    data class RollingSummaryStatus(val state: String = "idle", val nextRetryAt: Long = 0L)

    /** 一次自动群聊的认领：token 与 revision 须仍与保存的计划一致，round 为本轮序号。 */
    data class GroupAutoChatPlan(val token: String, val revision: Long, val round: Int)

    fun getString(key: String, default: String): String = settings.getString(key, default)
    fun getInt(key: String, default: Int): Int = settings.getInt(key, default)
    fun getLong(key: String, default: Long): Long = settings.getLong(key, default)
    /**
     * The default is false, so a flag that was never written reads as off unless the caller passes
     * true.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = settings.getBoolean(key, default)

    /** 字符串集合以 JSON 数组保存；未保存或无法解析时为空集合。 */
    fun getStringSet(key: String): Set<String> =
        settings.getStringOrNull(key)?.let { runCatching { json.decodeFromString(stringSet, it) }.getOrNull() }.orEmpty()

    fun putString(key: String, value: String) = settings.putString(key, value)
    fun putInt(key: String, value: Int) = settings.putInt(key, value)
    fun putLong(key: String, value: Long) = settings.putLong(key, value)
    fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)
    /**
     * The set is encoded as one JSON array string, e.g. setOf("a") becomes ["a"], which
     * getStringSet decodes back.
     */
    fun putStringSet(key: String, value: Set<String>) = settings.putString(key, json.encodeToString(stringSet, value))

    /** Commits through the store when it can commit as one unit; false otherwise. */
    override fun commitSupportState(strings: Map<String, String?>, ints: Map<String, Int>): Boolean =
        (settings as? AtomicSettingsBatch)?.commitSupportState(strings, ints) ?: false

    // 对话模型
    val provider by settings.string("provider", "deepseek")
    val customUrl by settings.string("custom_url", "")
    /**
     * Each delegated val reads the store on every access, so a value written under the same key
     * through the store is seen at once. These are read-only here.
     */
    val modelName by settings.string("model_name", "deepseek-chat")
    val apiKey by settings.string("api_key", "")
    /**
     * A function rather than a property, so each call reads the current switch value.
     */
    fun getDeepseekThinkingEnabled(): Boolean = getBoolean("deepseek_thinking_enabled", false)

    // 看图模型："auto" 跟随对话模型，其他取值使用下面的单独配置
    val visionMode by settings.string("vision_mode", "auto")
    /**
     * These default to empty strings and are only meaningful when visionMode is not "auto".
     */
    val visionProvider by settings.string("vision_provider", "")
    val visionBaseUrl by settings.string("vision_base_url", "")
    val visionApiKey by settings.string("vision_api_key", "")
    val visionModelName by settings.string("vision_model_name", "")

    // 语音识别；Key 为空时调用方回退到对话模型的 Key
    val asrProvider by settings.string("asr_provider", "")
    val asrBaseUrl by settings.string("asr_base_url", "")
    val asrApiKey by settings.string("asr_api_key", "")
    val asrModelName by settings.string("asr_model_name", "")

    // 语音合成；Key 为空时调用方回退到对话模型的 Key，音色取自角色的 voiceName
    val ttsProvider by settings.string("tts_provider", "")
    val ttsBaseUrl by settings.string("tts_base_url", "")
    val ttsApiKey by settings.string("tts_api_key", "")
    val ttsModelName by settings.string("tts_model_name", "")

    // 向量（知识库检索）："local" 在本机计算，"remote" 调用 OpenAI 兼容的 /embeddings 接口（地址为完整接口）；
    // Key 为空时回退到对话模型的 Key
    val vectorProviderMode by settings.string("vector_provider_mode", "local")
    val vectorBaseUrl by settings.string("vector_base_url", "")
    val vectorApiKey by settings.string("vector_api_key", "")
    val vectorModelName by settings.string("vector_model_name", "")

    val userAvatarUri by settings.string("user_avatar_uri", "")

    /** 会话列表中隐藏的会话 id。 */
    var hiddenIds: Set<String>
        get() = getStringSet("hidden_ids")
        set(value) = putStringSet("hidden_ids", value)

    /** 龙门币余额，初始与干员相同为 10000。 */
    val lmb: Int get() = getInt("lmb", 10000)

    /** 增减龙门币（负数为扣除）并返回新余额；余额最低为 0。 */
    @Synchronized
    fun addLmb(amount: Int): Int = (lmb + amount).coerceAtLeast(0).also { putInt("lmb", it) }

    /**
     * The flag is per edition id, and within this class only purchaseNewspaper sets it.
     */
    fun isNewspaperPurchased(editionId: String): Boolean = getBoolean("newspaper_purchased_$editionId", false)

    /** 扣除 [price] 并记下本期已购；余额不足时不扣费并返回 false。 */
    @Synchronized
    fun purchaseNewspaper(editionId: String, price: Int): Boolean {
        // Checking, debiting and flagging all run under this instance's lock, and the nested
        // addLmb call takes the same lock again. For example, with a balance of 100 and a price of
        // 150 the method returns false and nothing changes; with a price of 100 the balance
        // becomes 0 and the edition is marked as bought.
        if (lmb < price) return false
        addLmb(-price)
        putBoolean("newspaper_purchased_$editionId", true)
        return true
    }

    /**
     * Returns the raw string, empty when nothing is saved; parsing is left to callers.
     */
    fun getMahjongHistoryJson(): String = getString("mahjong_history_json", "")
    fun setMahjongHistoryJson(value: String) = putString("mahjong_history_json", value)

    /**
     * Hour and minute are stored as separate keys with no range check.
     */
    fun setSleepAlarmHour(hour: Int) = putInt("sleep_alarm_hour", hour)
    fun setSleepAlarmMinute(minute: Int) = putInt("sleep_alarm_minute", minute)

    /** 干员的动态权限；未设置过时为开启。 */
    fun getOperatorDynPermission(operatorId: String): Boolean = getBoolean("dyn_permission_$operatorId", true)
    fun putOperatorDynPermission(operatorId: String, allowed: Boolean) = putBoolean("dyn_permission_$operatorId", allowed)

    /** 干员的语音音量（编辑干员里按百分比保存），未设置过时为 1。 */
    fun getOperatorVoiceVolume(operatorId: String): Float = getInt("voice_volume_$operatorId", 100) / 100f

    /**
     * A var delegate, so assigning the property writes straight through to the store.
     */
    var idleProactiveChatEnabled by settings.boolean("idle_proactive_chat_enabled", false)
    var proactivePermissionAll by settings.boolean("proactive_permission_all", false)

    /**
     * Defaults to 3 when unset.
     */
    val dailyMomentTarget by settings.int("daily_moment_target", 3)
    /** 干员在 [dateKey]（北京时间 yyyyMMdd）这天补发的动态数。 */
    fun getMomentCount(operatorId: String, dateKey: String): Int = getInt("moment_count_${operatorId}_$dateKey", 0)
    /**
     * Reads the current count and writes it back plus one, so the first call for an operator and
     * day key goes from 0 to 1.
     */
    fun incrementMomentCount(operatorId: String, dateKey: String) =
        putInt("moment_count_${operatorId}_$dateKey", getMomentCount(operatorId, dateKey) + 1)
    /**
     * Once the key is removed, getMomentCount returns 0 again for that operator and day.
     */
    fun removeMomentCount(operatorId: String, dateKey: String) = settings.remove("moment_count_${operatorId}_$dateKey")
    var dailySummaryDate by settings.string("daily_summary_date", "")

    /**
     * There is only a setter here; the mode is stored under context_mode.
     */
    fun applyContextMode(mode: String) = putString("context_mode", mode)

    // 记忆
    val memoryV2Enabled by settings.boolean("memory_v2_enabled", true)
    val privateMemoryGenerationEnabled by settings.boolean("private_memory_generation_enabled", true)
    val groupMemoryGenerationEnabled by settings.boolean("group_memory_generation_enabled", true)
    val diaryMemoryGenerationEnabled by settings.boolean("diary_memory_generation_enabled", true)
    val momentMemoryGenerationEnabled by settings.boolean("moment_memory_generation_enabled", true)
    val momentCommentMemoryGenerationEnabled by settings.boolean("moment_comment_memory_generation_enabled", true)
    val privateMemoryPromotionEnabled by settings.boolean("private_memory_promotion_enabled", true)
    val groupMemoryPromotionEnabled by settings.boolean("group_memory_promotion_enabled", true)
    /**
     * Promotion thresholds default to 5 for L1 and 3 for L2. They are returned as stored, with no
     * range check here.
     */
    val memoryV2PromoteL1Threshold by settings.int("memory_v2_promote_l1_threshold", 5)
    val memoryV2PromoteL2Threshold by settings.int("memory_v2_promote_l2_threshold", 3)

    /** 某场景（如 "group_chat"）是否注入某类来源的记忆；默认允许。 */
    fun isMemoryInjectionAllowed(scene: String, sourceKind: String): Boolean =
        getBoolean("memory_injection_${scene}_$sourceKind", true)

    /** 知识库在某场景是否启用；默认启用。 */
    fun isKnowledgeBaseEnabledForBook(knowledgeBaseId: String, scene: String): Boolean =
        getBoolean("knowledge_base_enabled_${knowledgeBaseId}_$scene", true)

    /** 记忆时间线纪元：早于它产生的记忆来源已失效。每次推进都严格变大。 */
    fun getMemoryTimelineEpoch(key: String): Long = getLong("memory_timeline_epoch_$key", 0L)
    /**
     * The new epoch is the later of the current time and the old epoch plus one, so it grows even
     * when the clock goes backward or two advances fall in the same millisecond. For example, an
     * old epoch of 1000 with the clock at 900 gives 1001.
     */
    fun advanceMemoryTimelineEpoch(key: String) =
        putLong("memory_timeline_epoch_$key", maxOf(System.currentTimeMillis(), getMemoryTimelineEpoch(key) + 1))

    // 会话上下文维护
    val summaryAutoRetryEnabled by settings.boolean("summary_auto_retry_enabled", true)
    val summaryCursorEnabled by settings.boolean("summary_cursor_enabled", true)
    val privateSummaryRawTailRounds by settings.int("private_summary_raw_tail_rounds", 10)
    /**
     * Round counts default to 20 for private context and 10 for the raw tail kept beside the
     * summary.
     */
    val privateContextRounds by settings.int("private_context_rounds", 20)

    /**
     * With nothing saved, this returns state "idle" with nextRetryAt 0.
     */
    fun getRollingSummaryStatus(sessionId: String) = RollingSummaryStatus(
        getString("rolling_summary_state_$sessionId", "idle"),
        getLong("rolling_summary_next_retry_at_$sessionId", 0L),
    )

    /**
     * Writes state and retry time to two separate keys, not in one commit.
     */
    fun putRollingSummaryStatus(sessionId: String, status: RollingSummaryStatus) {
        putString("rolling_summary_state_$sessionId", status.state)
        putLong("rolling_summary_next_retry_at_$sessionId", status.nextRetryAt)
    }

    /**
     * Each cursor holds a message id and reads 0 when none has been saved.
     */
    fun getSummaryCursor(sessionId: String): Long = getLong("summary_cursor_$sessionId", 0L)
    fun putSummaryCursor(sessionId: String, messageId: Long) = putLong("summary_cursor_$sessionId", messageId)
    fun getMemoryExtractionCursor(sessionId: String): Long = getLong("memory_extraction_cursor_$sessionId", 0L)
    fun putMemoryExtractionCursor(sessionId: String, messageId: Long) = putLong("memory_extraction_cursor_$sessionId", messageId)
    /**
     * The counter and restart time are kept per session and default to 0.
     */
    fun getSessionMessageCounter(sessionId: String): Int = getInt("session_message_counter_$sessionId", 0)
    fun putSessionMessageCounter(sessionId: String, count: Int) = putInt("session_message_counter_$sessionId", count)
    fun getSessionRestartAt(sessionId: String): Long = getLong("session_restart_at_$sessionId", 0L)
    fun putSessionRestartAt(sessionId: String, at: Long) = putLong("session_restart_at_$sessionId", at)
    fun putLastMode(operatorId: String, mode: String) = putString("last_mode_$operatorId", mode)

    /**
     * Returns an empty string when no summary has been saved for the group.
     */
    fun getGroupPlotSummary(groupSessionId: String): String = getString("group_plot_summary_$groupSessionId", "")

    /** 群聊轮次状态；未保存或无法解析时为 null。 */
    fun getGroupTurnState(groupSessionId: String): GroupTurnState? =
        settings.getStringOrNull("group_turn_state_$groupSessionId")
            ?.let { runCatching { json.decodeFromString(GroupTurnState.serializer(), it) }.getOrNull() }
    /**
     * Replaces the whole stored JSON, which getGroupTurnState decodes back.
     */
    fun putGroupTurnState(groupSessionId: String, state: GroupTurnState) =
        putString("group_turn_state_$groupSessionId", json.encodeToString(GroupTurnState.serializer(), state))
    /**
     * Encodes the whole state as JSON under private_turn_state_<sessionId>.
     */
    fun putPrivateTurnState(sessionId: String, state: PrivateTurnState) =
        putString("private_turn_state_$sessionId", json.encodeToString(PrivateTurnState.serializer(), state))

    // 自动群聊：开关与间隔由群设置写入；改动设置时 revision 加一，按旧 revision 认领的轮次随之作废
    fun isGroupAutoChatEnabled(groupId: String): Boolean = getBoolean("group_auto_chat_enabled_$groupId", false)
    /**
     * Defaults to 60 minutes when the group settings have not written an interval.
     */
    fun getGroupAutoChatIntervalMinutes(groupId: String): Int = getInt("group_auto_chat_interval_minutes_$groupId", 60)
    /**
     * Reads 0 until the group settings write a revision.
     */
    fun getGroupAutoChatRevision(groupId: String): Long = getLong("group_auto_chat_revision_$groupId", 0L)

    /** 已保存的自动群聊计划（round 为最近认领的一轮）；没有时为 null。 */
    fun getGroupAutoChatPlan(groupId: String): GroupAutoChatPlan? =
        getString("group_auto_chat_plan_$groupId", "").split('|').takeIf { it.size == 3 }
            ?.let { (token, revision, round) -> GroupAutoChatPlan(token, revision.toLong(), round.toInt()) }
    /**
     * A null plan is stored as the empty string, which getGroupAutoChatPlan reads back as null
     * because splitting it gives one piece, not three. For example, token "t", revision 4 and
     * round 2 are stored as "t|4|2".
     */
    fun putGroupAutoChatPlan(groupId: String, plan: GroupAutoChatPlan?) =
        putString("group_auto_chat_plan_$groupId", plan?.run { "$token|$revision|$round" }.orEmpty())
}
