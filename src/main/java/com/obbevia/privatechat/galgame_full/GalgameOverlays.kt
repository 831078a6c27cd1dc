/*
 * Shared pieces for the visual novel screens. Panel, Field and Line give the card layout, and
 * OverlayPanel wraps them in a modal card over a scrim. Each overlay and the playtest dialog only
 * draw their content and report clicks through callbacks; the caller owns every state change,
 * including closing.
 */
package com.obbevia.privatechat.galgame_full

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Scrim
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.util.DebugLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 卡片底色上的一组内容。 */
@Composable
internal fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its padding and height limits sit outside the clipped
    // card background rather than inside it.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

/**
 * pass false for singleLine when the text should wrap. onValueChange is last so it can be a
 * trailing lambda.
 */
@Composable
internal fun Field(label: String, value: String, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine)
}

@Composable
internal fun Line(text: String, secondary: Boolean = false) {
    // There are two styles: primary text at 15sp in TextPrimary, and secondary text at 13sp in
    // TextSecondary.
    Text(text, color = if (secondary) TextSecondary else TextPrimary, fontSize = if (secondary) 13.sp else 15.sp)
}

/** 浮层：半透明遮罩上居中的卡片，点遮罩或“关闭”收起。 */
@Composable
internal fun OverlayPanel(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A tap on the scrim calls onClose.
    Box(Modifier.fillMaxSize().background(Scrim).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        // heightIn comes before verticalScroll, so a card taller than 600dp stops at that height
        // and its content scrolls inside it.
        Panel(Modifier.padding(20.dp).heightIn(max = 600.dp).clickable(enabled = false) {}.verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The close button and the scrim both call the same onClose.
                TextButton(onClick = onClose) { Text("关闭") }
            }
            content()
        }
    }
}

/** 剧情回顾：全部对白，旧的在前。 */
@Composable
internal fun HistoryOverlay(messages: List<StoryMessage>, onClose: () -> Unit) {
    OverlayPanel("剧情回顾", onClose) {
        // An empty list shows only the placeholder, because the forEach below then draws nothing.
        // Each message reads "speaker：text" in list order.
        if (messages.isEmpty()) Line("还没有剧情", secondary = true)
        messages.forEach { Line("${it.speaker}：${it.text}") }
    }
}

/** 三个存档位：存入当前进度，或读回已有的存档。 */
@Composable
internal fun SaveOverlay(saves: List<SaveSlot>, onSave: (Int) -> Unit, onLoad: (SaveSlot) -> Unit, onClose: () -> Unit) {
    // The format turns a save time into text such as "3月5日 14:07". It is created anew on each
    // recomposition.
    val format = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
    OverlayPanel("存档", onClose) {
        (1..3).forEach { slot ->
            val saved = saves.firstOrNull { it.slot == slot }
            // Only slots 1 to 3 are drawn. A save whose slot is outside that range never appears,
            // and if two saves share a slot, firstOrNull shows the first one.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Line("存档 $slot")
                    // A filled slot reads, for example, "title · 第2章 · 3月5日 14:07"; an empty slot
                    // reads "空".
                    Line(saved?.let { "${it.title} · 第${it.state.chapter}章 · ${format.format(Date(it.savedAt))}" } ?: "空", secondary = true)
                }
                // Saving is offered on every slot, filled or not. Loading appears only when the
                // slot holds a save.
                TextButton(onClick = { onSave(slot) }) { Text("存入") }
                if (saved != null) TextButton(onClick = { onLoad(saved) }) { Text("读取") }
            }
        }
    }
}

/** 调试信息：本功能最近的模型请求记录（剧情回复与进度裁判）。 */
@Composable
internal fun DebugOverlay(onClose: () -> Unit) {
    // collectAsState recomposes the overlay as the logger adds entries, so the list updates while
    // it is open.
    val entries by DebugLogger.entries.collectAsState()
    val format = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    OverlayPanel("调试信息", onClose) {
        // The entries are filtered by the "Galgame" tag prefix first and then cut to the last 30
        // in logger order. With 50 matching entries, entries 21 to 50 are shown.
        val requests = entries.filter { it.tag.startsWith("Galgame") }.takeLast(30)
        if (requests.isEmpty()) Line("暂无请求记录", secondary = true)
        requests.forEach { Line("${format.format(Date(it.time))} ${it.tag}：${it.message}", secondary = true) }
    }
}

/** 更多操作。 */
@Composable
internal fun MoreOverlay(
    canUndo: Boolean,
    onHistory: () -> Unit,
    onUndo: () -> Unit,
    onSaves: () -> Unit,
    onDebug: () -> Unit,
    onProject: () -> Unit,
    onAssets: () -> Unit,
    onValidate: () -> Unit,
    exitLabel: String,
    onExit: () -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit
) {
    // Every button only calls its callback. Undo is greyed out when canUndo is false, and the exit
    // button's text comes from exitLabel.
    OverlayPanel("更多", onClose) {
        TextButton(onClick = onHistory) { Text("剧情回顾") }
        TextButton(onClick = onUndo, enabled = canUndo) { Text("撤回上一轮") }
        TextButton(onClick = onSaves) { Text("存档与读档") }
        TextButton(onClick = onDebug) { Text("调试信息") }
        TextButton(onClick = onProject) { Text("编辑角色与章节") }
        TextButton(onClick = onAssets) { Text("管理立绘与场景") }
        TextButton(onClick = onValidate) { Text("检查项目") }
        TextButton(onClick = onReset) { Text("重新开始") }
        TextButton(onClick = onExit) { Text(exitLabel) }
    }
}

/** 发布前的检查：缺了什么，或可以试玩。 */
@Composable
internal fun ValidationOverlay(project: ProjectConfig, assets: ProjectAssets, onClose: () -> Unit) {
    // The asset ids are turned into sets, so each reference check below is a set lookup.
    val spriteIds = assets.sprites.map { it.id }.toSet()
    val backgroundIds = assets.backgrounds.map { it.id }.toSet()
    // The three project-wide checks each give a message only when true, because takeIf returns
    // null and listOfNotNull drops it. Then come one message per character sprite whose asset is
    // gone and one per chapter with any missing background, however many are missing. With no
    // characters at all, both of the first two messages appear, since none on an empty list is
    // true.
    val issues = listOfNotNull(
        "还没有角色".takeIf { project.characters.isEmpty() },
        "还没有指定主角".takeIf { project.characters.none { it.id == project.playerCharacterId } },
        "还没有写好标题与剧情描述的章节".takeIf { project.chapters.none { it.title.isNotBlank() && it.contentDescription.isNotBlank() } }
    ) + project.characters.flatMap { character -> character.sprites.filter { it.assetId !in spriteIds }.map { "${character.name}的立绘「${it.name}」已不存在" } } +
        project.chapters.filter { chapter -> chapter.allowedBackgroundIds.any { it !in backgroundIds } }.map { "第${it.id}章用到的场景已不存在" }
    OverlayPanel("项目检查", onClose) {
        // With no issues, only the green pass line shows. Otherwise each issue gets a red bullet.
        if (issues.isEmpty()) Text("检查通过，可以发布试玩", color = AccentGreen)
        issues.forEach { Text("· $it", color = ErrorRed) }
    }
}

/** 项目还不能试玩时的说明。 */
@Composable
internal fun EmptyPlaytestGuide(onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing its button both call onDismiss. The text describes
    // the first three checks of ValidationOverlay.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("还不能试玩") },
        text = { Text("试玩前请先添加至少一个角色并设为主角，再写好至少一章的标题与剧情描述。") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } }
    )
}
