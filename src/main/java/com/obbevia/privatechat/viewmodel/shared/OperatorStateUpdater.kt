/*
 * Asks the model, in one request, for every operator's current location, activity and emotion. It
 * merges the reply by id into the current list, writes only operators that changed, and pushes the
 * whole merged list to AppStateHolder. A volatile timestamp limits calls without force to one per
 * hour.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.util.DebugLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 更新干员的位置、活动与情绪状态：结果写回仓库并推给 [appState]。[operators] 每次读取当下的干员列表。
 * 它的更新函数随使用它们的功能（干员状态刷新）一起加入。
 */
class OperatorStateUpdater(
    private val repository: ChatRepository,
    private val sharedUtils: SharedUtils,
    private val appState: AppStateHolder,
    private val operators: () -> List<Operator>
) {
    @Serializable
    private data class StatusLine(val id: String, val location: String = "", val activity: String = "", val emotion: String = "")

    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var refreshedAt = 0L

    /**
     * 请模型按当前时间给全体干员各排一个位置、活动与情绪，写回仓库并推给 [appState]。
     * 不是 [force] 且一小时内刷新过时什么也不做；回复解析不了时状态保持原样。
     */
    suspend fun refreshAll(force: Boolean) {
        val all = operators()
        val now = System.currentTimeMillis()
        if (all.isEmpty() || (!force && now - refreshedAt < 60 * 60_000L)) return
        // The time is recorded before the request, so a failed refresh at 10:00 still makes an
        // unforced call at 10:30 return.
        refreshedAt = now
        val prompt = "现在是${sharedUtils.beijingPromptTime()}。为下列干员各写此刻的位置、活动与情绪（各不超过8字）。" +
            "只输出 JSON 数组：[{\"id\":\"干员id\",\"location\":\"位置\",\"activity\":\"活动\",\"emotion\":\"情绪\"}]\n" +
            all.joinToString("\n") { "${it.id}：${it.name}（${it.title}），现在在${it.location}${it.activity}，${it.emotion}" }
        val lines = runCatching {
            val raw = sharedUtils.chat(listOf(AiMessage("system", prompt)), "OperatorStatus")
            // The raw reply goes through cleanJson before decoding. Any failure in the request or
            // the decode is logged and ends the refresh with states untouched.
            json.decodeFromString(ListSerializer(StatusLine.serializer()), sharedUtils.aiService.cleanJson(raw))
        }.onFailure {
            DebugLogger.diagnostic("OperatorStatus/RefreshFailed", "error=${it.javaClass.simpleName}:${it.message?.take(120)}")
        }.getOrNull() ?: return
        // If the model repeats an id, associateBy keeps its last line.
        val byId = lines.associateBy { it.id }
        val updated = all.map { op ->
            val line = byId[op.id] ?: return@map op
            op.copy(
                location = line.location.ifBlank { op.location },
                activity = line.activity.ifBlank { op.activity },
                emotion = line.emotion.ifBlank { op.emotion }
            ).also { if (it != op) repository.operators.updateOperator(it) }
        }
        // Every operator is pushed, changed or not, replacing the shared list.
        appState.refreshOperators(updated)
    }
}
