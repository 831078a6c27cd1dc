/*
 * One frame of a running story is drawn from GameState and ProjectAssets, and every user action
 * becomes a callback. Apart from the log's scroll position, nothing is held locally. A Box stacks
 * the matching background image under a column holding the header buttons, goal and progress
 * lines, on-stage sprites, the message log, any error, and a bottom panel. The bottom panel is
 * chosen by priority: ended first, then a transition, then paused, and only otherwise the choice
 * buttons and text input. Sending, choices and undo are disabled while loading is true.
 */
package com.obbevia.privatechat.galgame_full

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Scrim

/**
 * 游戏页：场景与在场立绘、剧情、选项与输入框。章节完成时给出转场按钮，结局后可重新开始或回看剧情。
 */
@Composable
internal fun GamePlayScreen(
    state: GameState,
    assets: ProjectAssets,
    input: String,
    loading: Boolean,
    error: String,
    onInput: (String) -> Unit,
    onSend: (String) -> Unit,
    onHistory: () -> Unit,
    onSaves: () -> Unit,
    onDebug: () -> Unit,
    onMore: () -> Unit,
    onEdit: () -> Unit,
    onUpdate: (GameState) -> Unit,
    onAdvance: () -> Unit,
    onUndo: () -> Unit,
    onReset: () -> Unit,
    onPause: () -> Unit
) {
    val listState = rememberLazyListState()
    // Keyed on the message count, so any change in count jumps the log to its last item. Edits
    // that keep the count do not scroll, and an empty list is skipped because lastIndex would be
    // -1.
    LaunchedEffect(state.messages.size) { if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex) }
    Box(Modifier.fillMaxSize()) {
        // The background is drawn first so everything in the Column sits over it; no matching id
        // means no image.
        assets.backgrounds.firstOrNull { it.id == state.scene.backgroundId }?.let {
            AsyncImage(it.uri, it.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title only the leftover width and ellipsizes it, so the
                // five buttons stay visible on narrow screens.
                Text("第${state.chapter}章 ${state.chapterConfig()?.title.orEmpty()}", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Each pair keeps a label beside its callback; the list order is the order on
                // screen.
                listOf("历史" to onHistory, "存档" to onSaves, "调试" to onDebug, "编辑" to onEdit, "更多" to onMore).forEach { (label, action) ->
                    TextButton(onClick = action) { Text(label, color = Color.White) }
                }
            }
            if (state.goal.isNotBlank()) Text("目标：${state.goal}（${state.goalProgress}%）", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            // Shown only when the last reply or the judge left a ProgressReport; FallbackStory
            // sets it back to null.
            state.chapterProgress?.let { progress ->
                // 语气为 ready（本章接近完成）时进度与建议用绿色。
                val toneColor = if (progress.statusTone == "ready") AccentGreen else Color.White.copy(alpha = 0.8f)
                progress.statusDescription.takeIf { it.isNotBlank() }?.let { Text(it, color = toneColor, fontSize = 13.sp) }
                progress.recommendations.forEach { Text("建议：$it", color = toneColor, fontSize = 13.sp) }
            }
            Row(Modifier.height(120.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The filter follows the asset order, not the order of state.sprites, and ids
                // without an asset are dropped. Each shown sprite gets an equal share of the 120dp
                // row.
                assets.sprites.filter { it.id in state.sprites }.forEach { AsyncImage(it.uri, it.name, Modifier.fillMaxSize().weight(1f)) }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Scrim).padding(8.dp), listState) {
                items(state.messages) { Text("${it.speaker}：${it.text}", color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp)) }
            }
            if (error.isNotBlank()) Text(error, color = ErrorRed, fontSize = 13.sp)
            val transition = state.transition
            // Branch order matters: an ended story hides any transition, and a transition is shown
            // even while paused.
            when {
                state.ended -> Panel {
                    Line("故事结束")
                    Row {
                        Button(onClick = onReset) { Text("重新开始") }
                        TextButton(onClick = onPause) { Text("回看剧情") }
                    }
                }
                transition != null -> Panel {
                    Line(transition.text)
                    // The state handed to onUpdate has the transition moved to pendingTransition
                    // and the current one cleared, so this panel goes away. onAdvance is called
                    // after it in the same click.
                    Button(onClick = { onUpdate(state.copy(transition = null, pendingTransition = transition)); onAdvance() }) {
                        // Any type other than ending is labeled as entering the next chapter.
                        Text(if (transition.type == "ending") "迎来结局" else "进入下一章")
                    }
                }
                state.paused -> Panel {
                    Line("剧情已暂停")
                    // Resuming only clears paused; every other field of the state is kept.
                    Button(onClick = { onUpdate(state.copy(paused = false)) }) { Text("继续") }
                }
                else -> {
                    // A choice sends its own text through onSend without touching the text field.
                    state.choices.forEach { choice -> OutlinedButton(onClick = { onSend(choice) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text(choice, color = Color.White) } }
                    Panel {
                        OutlinedTextField(input, onInput, Modifier.fillMaxWidth(), placeholder = { Text("你想说什么、做什么") })
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Undo needs both an idle request and at least one turn in this
                            // chapter.
                            TextButton(onClick = onUndo, enabled = !loading && state.lastTurnAvailable()) { Text("撤回") }
                            Line(if (loading) "等待回复…" else "", secondary = true)
                            // The empty weighted box pushes the send button to the right edge.
                            Box(Modifier.weight(1f))
                            // Blank input cannot be sent, e.g. text of only spaces keeps the
                            // button disabled.
                            Button(onClick = { onSend(input) }, enabled = !loading && input.isNotBlank()) { Text("发送") }
                        }
                    }
                }
            }
        }
    }
}
