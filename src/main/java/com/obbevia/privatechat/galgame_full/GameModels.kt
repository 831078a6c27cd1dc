/*
 * These serializable types hold the visual-novel feature's data, and the pure rules here start a
 * game and decide chapter transitions. A ProjectConfig of characters and chapters is wrapped in
 * GameState, together with turn counters, messages and the scene. LibraryEntry, SaveSlot and
 * EditorDraft each pair a GameState with ProjectAssets so both are stored as one unit.
 * createInitialGameState opens on the lowest chapter id. unmetChapterRequirements gates completion
 * on the per-chapter turn count, and transitionFor turns a completed ProgressReport into an ending
 * or a next-chapter transition. Default values let JSON that omits those fields still decode.
 */
package com.obbevia.privatechat.galgame_full

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable

/** Galgame 页面的底色（背景渐变的中段、面板底色）。 */
val Ink = Color(0xFF1D1C2B)

/** 角色名下的一张立绘：素材 id、名字、何时使用。 */
@Serializable
data class SpriteRef(val assetId: String, val name: String, val usageCondition: String = "")

/**
 * A cast member. Its id is what ProjectConfig.playerCharacterId and ImageAsset.characterId are
 * matched against.
 */
@Serializable
data class CharacterConfig(
    val id: String,
    val name: String,
    val description: String = "",
    val sprites: List<SpriteRef> = emptyList()
)

/** 一章：按 id 排序推进；[contentDescription] 是本章剧情，[openingDescription] 为空时以它开场。 */
@Serializable
data class ChapterConfig(
    val id: Int,
    val title: String = "",
    val contentDescription: String = "",
    val goal: String = "",
    val openingDescription: String = "",
    val allowedBackgroundIds: List<String> = emptyList(),
    val isFinal: Boolean = false
)

/** 作品设定；[wizardStep] 是创建向导到达的步骤（从 0 起）。 */
@Serializable
data class ProjectConfig(
    val title: String = "",
    val characters: List<CharacterConfig> = emptyList(),
    val playerCharacterId: String = "",
    val chapters: List<ChapterConfig> = emptyList(),
    val wizardStep: Int = 0
)

/** 一张图片素材；立绘带所属角色 [characterId] 与使用条件，场景两者为空。 */
@Serializable
data class ImageAsset(
    val id: String,
    val name: String,
    val uri: String,
    val characterId: String = "",
    val usageCondition: String = ""
)

/**
 * One project's images: sprites are matched by id against GameState.sprites, and backgrounds
 * against SceneState.backgroundId.
 */
@Serializable
data class ProjectAssets(val sprites: List<ImageAsset> = emptyList(), val backgrounds: List<ImageAsset> = emptyList())

/**
 * Holds an ImageAsset id from ProjectAssets.backgrounds; an id with no matching background draws
 * no image.
 */
@Serializable
data class SceneState(val backgroundId: String = "")

/**
 * One line of the story log; the play screen shows it as speaker, a full-width colon, then text.
 */
@Serializable
data class StoryMessage(val speaker: String, val text: String)

/** 章节进度：来自回复里的 progress 字段或进度裁判。 */
@Serializable
data class ProgressReport(
    val completion: Boolean,
    val statusDescription: String = "",
    val statusTone: String = "",
    val chapterSummary: String = "",
    val keyFacts: List<String> = emptyList(),
    val relationshipNotes: List<String> = emptyList(),
    val recommendations: List<String> = emptyList()
)

/** 章节完成后的转场：[type] 为 "chapter"（进入下一章）或 "ending"（结局）。 */
@Serializable
data class StoryTransition(val type: String, val text: String)

/**
 * 一局游戏的全部状态。[turn] 是本章已进行的轮数（进入下一章时归零），[chapterTurns] 是累计轮数；
 * [sprites] 是在场立绘的素材 id。
 */
@Serializable
data class GameState(
    val projectId: String = "",
    val project: ProjectConfig = ProjectConfig(),
    val chapter: Int = 0,
    val turn: Int = 0,
    val chapterTurns: Int = 0,
    val goal: String = "",
    val goalProgress: Int = 0,
    val stallCount: Int = 0,
    val messages: List<StoryMessage> = emptyList(),
    val choices: List<String> = emptyList(),
    val sprites: List<String> = emptyList(),
    val scene: SceneState = SceneState(),
    val storyMemory: String = "",
    val chapterProgress: ProgressReport? = null,
    val transition: StoryTransition? = null,
    val pendingTransition: StoryTransition? = null,
    val ended: Boolean = false,
    val paused: Boolean = false
) {
    // Looks the chapter up by id rather than by list position, so gaps between ids are fine.
    // Returns null when no chapter carries the current id, e.g. in a project with no chapters.
    fun chapterConfig(): ChapterConfig? = project.chapters.firstOrNull { it.id == chapter }

    // Undo is offered only once the current chapter has had at least one turn.
    fun lastTurnAvailable(): Boolean = turn > 0

    // Falls back to the literal name 我 when no character has the player id.
    fun playerName(): String = project.characters.firstOrNull { it.id == project.playerCharacterId }?.name ?: "我"
}

/** 游戏库里的一部作品：发布时的状态与素材。 */
@Serializable
data class LibraryEntry(val id: String, val title: String, val updatedAt: Long, val state: GameState, val assets: ProjectAssets)

/** 存档位 [slot]（从 1 起）；只能读回同一作品 [projectId]。 */
@Serializable
data class SaveSlot(val slot: Int, val projectId: String, val title: String, val savedAt: Long, val state: GameState, val assets: ProjectAssets)

/** 尚未完成试玩的创建向导草稿。 */
@Serializable
data class EditorDraft(val state: GameState, val assets: ProjectAssets) {
    /**
     * Read through the wrapped project, so the step is stored only once, inside the state.
     */
    val wizardStep: Int get() = state.project.wizardStep
}

/** 本章至少进行的轮数，之后才接受章节完成。 */
private const val MIN_CHAPTER_TURNS = 3

/** 从第一章（id 最小）开场的新游戏。 */
fun createInitialGameState(projectId: String, project: ProjectConfig): GameState {
    // minByOrNull picks the lowest id regardless of list order, e.g. chapters listed as 3, 1, 2
    // start at 1.
    val first = project.chapters.minByOrNull { it.id }
    // With no chapters the state keeps chapter 0, an empty goal, no messages and an empty
    // background id. Otherwise the scene starts on that chapter's first allowed background.
    return GameState(
        projectId = projectId,
        project = project,
        chapter = first?.id ?: 0,
        goal = first?.goal.orEmpty(),
        messages = listOfNotNull(first?.let { StoryMessage("旁白", it.openingDescription.ifBlank { it.contentDescription }) }),
        scene = SceneState(first?.allowedBackgroundIds?.firstOrNull().orEmpty())
    )
}

/** 本章尚未满足的完成条件，全部满足时为空。 */
fun unmetChapterRequirements(state: GameState): List<String> = listOfNotNull(
    "本章至少进行 $MIN_CHAPTER_TURNS 轮剧情（已进行 ${state.turn} 轮）".takeIf { state.turn < MIN_CHAPTER_TURNS }
)

/**
 * True once turn reaches MIN_CHAPTER_TURNS. For example, turn 2 leaves one unmet requirement and
 * returns false, while turn 3 returns true.
 */
fun canCompleteCurrentChapter(state: GameState): Boolean = unmetChapterRequirements(state).isEmpty()

/** 进度显示章节完成时的转场：最终章或没有后续章节时为结局，否则进入下一章。 */
fun transitionFor(state: GameState, progress: ProgressReport?): StoryTransition? {
    // A null progress or completion false yields no transition.
    if (progress?.completion != true) return null
    val current = state.chapterConfig()
    // A next chapter exists if any id is greater than the current one, so ids need not be
    // consecutive.
    val hasNext = state.project.chapters.any { it.id > state.chapter }
    // Example: with chapters 1 and 2, finishing 1 when it is not final gives a chapter transition,
    // and finishing 2 gives the ending. A chapter marked isFinal ends the story even if higher ids
    // exist.
    return if (current?.isFinal == true || !hasNext) {
        StoryTransition("ending", "故事迎来结局")
    } else {
        // If the current id matches no chapter, the quoted title part is empty.
        StoryTransition("chapter", "「${current?.title.orEmpty()}」完成，进入下一章")
    }
}
