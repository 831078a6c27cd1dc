/*
 * Runs one chat turn of the game screen in three stages. The public play checks the input, shows
 * the player's line at once, keeps the previous state as the undo point and starts a background
 * job. The private play gets a reply from DeepSeekClient, or from FallbackStory if that fails, and
 * may ask ProgressJudgeClient for a progress report. applyReply then runs on the main thread and
 * drops stale results by their request id. It also merges story memory, blocks chapter completion
 * when requirements are unmet, and saves the game. All stages share the Compose state holders
 * passed down from the caller.
 */
package com.obbevia.privatechat.galgame_full

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failed turn from cancelling the scope for later turns, and the IO
 * dispatcher carries the network calls.
 */
private val playScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * 游戏页的发送：玩家的话先进入剧情，撤回点记下发送前的状态，再在后台请求回复。
 * 空输入或上一轮仍在等待时不发送。
 */
internal fun play(
    context: Context,
    loading: MutableState<Boolean>,
    state: MutableState<GameState>,
    input: MutableState<String>,
    error: MutableState<String>,
    turnRequestId: MutableIntState,
    lastTurn: MutableState<GameState?>,
    assets: MutableState<ProjectAssets>,
    content: String
) {
    val normalized = content.trim()
    // The loading flag blocks a second turn while one is still waiting.
    if (normalized.isEmpty() || loading.value) return
    val before = state.value
    // Choices are cleared so old options are not offered while the reply is pending.
    val playerState = before.copy(messages = before.messages + StoryMessage(before.playerName(), normalized), choices = emptyList())
    lastTurn.value = before
    state.value = playerState
    input.value = ""
    error.value = ""
    loading.value = true
    // The incremented value tags this turn, and any later increment makes its result stale.
    val requestId = ++turnRequestId.intValue
    playScope.launch { play(before, normalized, playerState, assets, requestId, context, turnRequestId, error, state, loading) }
}

private suspend fun play(
    before: GameState,
    normalized: String,
    playerState: GameState,
    assets: MutableState<ProjectAssets>,
    requestId: Int,
    context: Context,
    turnRequestId: MutableIntState,
    error: MutableState<String>,
    state: MutableState<GameState>,
    loading: MutableState<Boolean>
) {
    val replyResult = DeepSeekClient.reply(before, normalized, assets.value)
    val response = replyResult.getOrElse {
        FallbackStory.reply(before, normalized)
    }
    // Only the first reply message is appended after the player's line, and turns count up from
    // before, so 7 becomes 8.
    val prepared = response.copy(
        chapterTurns = before.chapterTurns + 1,
        messages = playerState.messages + response.messages.take(1)
    )
    // The judge runs only for real replies, when the reply claims completion or on turns 8, 16 and
    // so on. A judge failure gives null.
    val shouldJudgeProgress = replyResult.isSuccess &&
        (response.chapterProgress?.completion == true || prepared.chapterTurns % 8 == 0)
    val judgedProgress = if (shouldJudgeProgress) {
        ProgressJudgeClient.judge(prepared, assets.value).getOrNull()
    } else {
        null
    }
    Handler(Looper.getMainLooper()).post {
        applyReply(
            requestId,
            replyResult,
            judgedProgress,
            response,
            prepared,
            before,
            context,
            turnRequestId,
            error,
            state,
            loading
        )
    }
}


private fun applyReply(
    requestId: Int,
    replyResult: Result<GameState>,
    judgedProgress: ProgressReport?,
    response: GameState,
    prepared: GameState,
    before: GameState,
    context: Context,
    turnRequestId: MutableIntState,
    error: MutableState<String>,
    state: MutableState<GameState>,
    loading: MutableState<Boolean>
) {
    // A newer turn has changed the counter, so this result is thrown away and loading is left to
    // that turn.
    if (requestId != turnRequestId.intValue) return

    if (replyResult.isFailure) {
        error.value = "AI 暂时不可用，已使用本地保底剧情。"
    }

    // 优先使用独立裁判结果，否则退回到回复里的进度字段。
    val progress = judgedProgress ?: response.chapterProgress
    // A claimed completion counts only if canCompleteCurrentChapter agrees for the prepared state.
    val completionAccepted = progress?.completion == true && canCompleteCurrentChapter(prepared)
    // 每八轮或章节完成被接受时，把进度摘要写入剧情记忆。
    val memoryAddition = if (progress == null) {
        ""
    } else {
        val shouldStoreMemory = prepared.chapterTurns % 8 == 0 || completionAccepted

        if (shouldStoreMemory) {
            listOfNotNull(
                progress.chapterSummary.takeIf { it.isNotBlank() }?.let {
                    "【第${prepared.chapter}章摘要】\n$it"
                },
                progress.keyFacts.takeIf { it.isNotEmpty() }?.joinToString(
                    separator = "\n- ",
                    prefix = "【关键事实】\n- "
                ),
                progress.relationshipNotes.takeIf { it.isNotEmpty() }?.joinToString(
                    separator = "\n- ",
                    prefix = "【关系变化】\n- "
                )
            ).joinToString("\n")
        } else {
            ""
        }
    }
    // Up to three messages from the full response feed memory, even though only the first was
    // shown.
    val latestDialogue = response.messages
        .takeLast(3)
        .joinToString("；") { "${it.speaker}：${it.text}" }
    val mergedMemory = buildList {
        add(prepared.storyMemory)
        if (memoryAddition.isNotBlank()) {
            add(memoryAddition)
        }
        add("【当前章节进展】\n$latestDialogue")
    }.filter(String::isNotBlank).joinToString("\n").takeLast(6000)
    // A rejected completion is turned into a "ready" status with completion false, and its
    // recommendations list the unmet requirements.
    val safeProgress = progress?.let {
        if (it.completion && !completionAccepted) {
            it.copy(
                statusDescription = "${it.statusDescription} 剧情已接近完成，但仍未满足本章事件条件。".trim(),
                statusTone = "ready",
                completion = false,
                recommendations = unmetChapterRequirements(prepared)
            )
        } else {
            it
        }
    }
    if (progress?.completion == true && !completionAccepted) {
        error.value = unmetChapterRequirements(prepared).joinToString(prefix = "剧情接近完成，但仍需：")
    }
    // 回复失败时保留原有的剧情记忆。
    val safeMemory = if (replyResult.isFailure) before.storyMemory else mergedMemory
    // The transition is derived from the adjusted progress, not the raw one.
    val safe = prepared.copy(
        transition = transitionFor(prepared, safeProgress),
        storyMemory = safeMemory,
        chapterProgress = safeProgress
    )
    state.value = safe
    // Loading is cleared only after the new state is set and saved.
    GameStore.save(context, state.value)
    loading.value = false
}
