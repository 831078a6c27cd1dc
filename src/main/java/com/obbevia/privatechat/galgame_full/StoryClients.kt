/*
 * One story turn is produced here. DeepSeekClient.reply builds a prompt from the project, its
 * characters, the chapter context and the usable assets. It sends the prompt through SharedUtils
 * and maps the JSON answer onto a new GameState. ProgressJudgeClient reuses ask and storyContext
 * for a separate completion check that returns a ProgressReport. FallbackStory writes a canned
 * line without any request. sharedUtils must be assigned before the first ask; otherwise the
 * lateinit access throws inside runCatching and comes back as a failed Result.
 */
package com.obbevia.privatechat.galgame_full

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 一轮剧情回复的 JSON；dialogue 为空的回复不算数。 */
@Serializable
private class StoryReply(
    val speaker: String = "",
    val dialogue: String = "",
    val choices: List<String> = emptyList(),
    val sprites: List<String> = emptyList(),
    val background: String = "",
    val goalProgress: Int? = null,
    val progress: ProgressReport? = null
)

/**
 * 请求对话模型续写剧情。[sharedUtils] 由 GalgameFullScreen 交来，按应用自己的模型设置发请求；
 * 请求失败或回复不是可用的 JSON 时返回失败，由调用方改用 [FallbackStory]。
 */
object DeepSeekClient {
    /**
     * Uninitialized access throws inside ask's runCatching, so it surfaces as a failed Result
     * rather than a crash.
     */
    lateinit var sharedUtils: SharedUtils
    /**
     * A lenient Json instance, so extra fields the model adds are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 以 [prompt] 为系统提示、[ask] 为用户消息请求一次，并把回复解析成 [serializer] 的对象。 */
    internal suspend fun <T> ask(tag: String, prompt: String, ask: String, serializer: KSerializer<T>): Result<T> = runCatching {
        // Every request carries exactly two messages; the story so far travels inside the system
        // prompt, not as earlier turns.
        val messages = listOf(AiMessage("system", prompt), AiMessage("user", ask))
        val raw = sharedUtils.chat(messages, tag)
        // Tokens are tracked after the raw reply arrives and before parsing, so a reply that fails
        // to parse is still counted.
        sharedUtils.trackTokens(tag, messages, raw)
        // A decoding error here becomes a failed Result, and the onFailure log records its
        // message.
        json.decodeFromString(serializer, sharedUtils.aiService.cleanJson(raw))
    }.onSuccess { DebugLogger.log(tag, "成功") }.onFailure { DebugLogger.log(tag, "失败：${it.message}") }

    /** 回复后的状态：[GameState.messages] 只含新的一句，本章轮数加一。 */
    suspend fun reply(state: GameState, input: String, assets: ProjectAssets): Result<GameState> =
        ask("Galgame", storyPrompt(state, assets), input, StoryReply.serializer()).mapCatching { reply ->
            check(reply.dialogue.isNotBlank()) { "回复缺少 dialogue" }
            // Out-of-range values are clamped, e.g. 140 becomes 100 and -5 becomes 0; a missing
            // value keeps the previous progress.
            val goalProgress = reply.goalProgress?.coerceIn(0, 100) ?: state.goalProgress
            // Sprite ids not in the assets are dropped, an unknown background keeps the current
            // scene, and at most four choices are kept. stallCount resets only on a strict rise:
            // 40 to 50 sets it to 0, while 50 to 50 adds one.
            state.copy(
                turn = state.turn + 1,
                messages = listOf(StoryMessage(reply.speaker.ifBlank { "旁白" }, reply.dialogue)),
                choices = reply.choices.take(4),
                sprites = reply.sprites.filter { id -> assets.sprites.any { it.id == id } },
                scene = if (assets.backgrounds.any { it.id == reply.background }) SceneState(reply.background) else state.scene,
                goalProgress = goalProgress,
                stallCount = if (goalProgress > state.goalProgress) 0 else state.stallCount + 1,
                chapterProgress = reply.progress
            )
        }

    private fun storyPrompt(state: GameState, assets: ProjectAssets): String {
        val chapter = state.chapterConfig()
        val allowed = chapter?.allowedBackgroundIds.orEmpty()
        // An empty allowed list offers every background; an allowed list of b1 offers only b1.
        val backgrounds = assets.backgrounds.filter { allowed.isEmpty() || it.id in allowed }
        return buildString {
            append("你是视觉小说《${state.project.title}》的剧情引擎，玩家扮演${state.playerName()}。根据玩家的输入续写一句剧情。\n")
            append("【角色】\n")
            state.project.characters.forEach { append("- ${it.name}：${it.description}\n") }
            append(storyContext(state))
            // From the third turn without progress onward, the prompt asks the model to push the
            // plot.
            if (state.stallCount >= 3) append("剧情已停滞${state.stallCount}轮，请推动情节。\n")
            if (assets.sprites.isNotEmpty()) append("【可用立绘】\n" + assets.sprites.joinToString("\n") { "${it.id}：${it.name}（${it.usageCondition}）" } + "\n")
            if (backgrounds.isNotEmpty()) append("【可用场景】\n" + backgrounds.joinToString("\n") { "${it.id}：${it.name}" } + "\n")
            // The requested keys match StoryReply's fields, so a well-formed answer decodes
            // straight into it.
            append("只输出 JSON：{\"speaker\":\"说话的角色名，叙述用旁白\",\"dialogue\":\"台词或叙述\",\"choices\":[\"给玩家的选项\"],")
            append("\"sprites\":[\"在场立绘 id\"],\"background\":\"场景 id\",\"goalProgress\":本章目标进度0到100,")
            append("\"progress\":{\"completion\":本章是否已完成,\"statusDescription\":\"一句进度说明\"}}")
        }
    }
}

/** 两个请求共用的材料：当前章节、目标、剧情记忆与最近 12 句剧情。 */
private fun storyContext(state: GameState): String = buildString {
    // Both clients call this, so the judge sees the same chapter, goal, memory and recent lines as
    // the storyteller.
    val chapter = state.chapterConfig()
    append("【当前章节】第${state.chapter}章「${chapter?.title.orEmpty()}」：${chapter?.contentDescription.orEmpty()}\n")
    append("【本章目标】${state.goal}（进度${state.goalProgress}%）\n")
    if (state.storyMemory.isNotBlank()) append("【剧情记忆】\n${state.storyMemory}\n")
    // Only the last 12 messages go in, which bounds prompt size; shorter logs are sent whole.
    append("【最近剧情】\n" + state.messages.takeLast(12).joinToString("\n") { "${it.speaker}：${it.text}" } + "\n")
}

/** 独立的剧情进度裁判：判断本章是否完成，并整理摘要、关键事实与关系变化。 */
object ProgressJudgeClient {
    suspend fun judge(state: GameState, assets: ProjectAssets): Result<ProgressReport> {
        // Uses 未设定 when the scene id matches no background.
        val scene = assets.backgrounds.firstOrNull { it.id == state.scene.backgroundId }?.name ?: "未设定"
        val prompt = "你是视觉小说的剧情进度裁判，判断本章目标是否已经达成。\n" + storyContext(state) + "【当前场景】$scene\n" +
            "只输出 JSON：{\"completion\":是否完成,\"statusDescription\":\"进度说明\",\"statusTone\":\"normal 或 ready\"," +
            "\"chapterSummary\":\"本章摘要\",\"keyFacts\":[\"关键事实\"],\"relationshipNotes\":[\"关系变化\"],\"recommendations\":[\"推进建议\"]}"
        // Goes through DeepSeekClient.ask under its own tag, so it shares the same sharedUtils,
        // token tracking, logging and failure handling.
        return DeepSeekClient.ask("GalgameJudge", prompt, "请裁判第${state.chapter}章的进度。", ProgressReport.serializer())
    }
}

/** 模型不可用时的本地保底剧情：由第一位非玩家角色（没有时为旁白）接一句话，本章轮数加一。 */
object FallbackStory {
    private val reactions = listOf("沉默片刻，轻轻点了点头。", "若有所思，示意你继续说下去。", "望向远处，似乎在盘算下一步。")

    fun reply(state: GameState, input: String): GameState {
        // Takes the first character in list order whose id is not the player's.
        val speaker = state.project.characters.firstOrNull { it.id != state.project.playerCharacterId }?.name ?: "旁白"
        val goal = state.goal.takeIf { it.isNotBlank() }?.let { "眼下要做的仍是：$it。" }.orEmpty()
        // The reaction cycles with the turn count, e.g. turn 4 uses index 1 of three. The quoted
        // input is cut to 30 characters.
        val text = "听你说完“${input.take(30)}”，$speaker${reactions[state.turn % reactions.size]}$goal"
        // Choices and chapterProgress are cleared, so the choice buttons and progress lines
        // disappear. goalProgress and stallCount are left as they were.
        return state.copy(turn = state.turn + 1, messages = listOf(StoryMessage(speaker, text)), choices = emptyList(), chapterProgress = null)
    }
}
