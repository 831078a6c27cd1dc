/*
 * Two Compose pages sit in front of play: the home page offers create and library buttons plus up
 * to three recent library entries, and the library page lists published entries with play, edit
 * and delete actions. Both only render and forward clicks through their callbacks. The one file
 * access is the home page's single GameStore.loadLibrary read. On the library page, the entry
 * whose id equals state.projectId is drawn from the live workspace state and assets instead of its
 * published snapshot, so edits made after publishing show up in its counts.
 */
package com.obbevia.privatechat.galgame_full

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 主页：新建作品、进入游戏库，以及最近发布的三部作品。 */
@Composable
internal fun HomePage(context: Context, onCreate: () -> Unit, onLibrary: () -> Unit, onOpenRecent: (LibraryEntry) -> Unit) {
    // Keyed only on context, so the library file is read once and stays cached while the page
    // stays composed with the same context. take(3) keeps the first three entries, which are the
    // newest because publish puts each new entry at the front.
    val recent = remember(context) { GameStore.loadLibrary(context).take(3) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Galgame 工坊", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 48.dp))
        Text("写下角色与章节，由 AI 陪你演完故事", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        Button(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("新建作品") }
        OutlinedButton(onClick = onLibrary, modifier = Modifier.fillMaxWidth()) { Text("游戏库", color = Color.White) }
        // With an empty library the whole recent panel is left out, instead of showing a heading
        // with nothing under it.
        if (recent.isNotEmpty()) {
            Panel {
                Line("最近发布")
                recent.forEach { entry ->
                    Text(entry.title, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { onOpenRecent(entry) }.padding(vertical = 6.dp))
                }
            }
        }
    }
}

/** 游戏库：已发布的作品，可游玩、编辑或删除；当前项目按工作区里的最新内容显示。 */
@Composable
internal fun LibraryPage(
    context: Context,
    entries: List<LibraryEntry>,
    state: GameState,
    assets: ProjectAssets,
    onBack: () -> Unit,
    onPlay: (LibraryEntry) -> Unit,
    onEdit: (LibraryEntry) -> Unit,
    onDelete: (LibraryEntry) -> Unit
) {
    // Remembered so one formatter is reused across recompositions instead of being rebuilt for
    // every entry on every frame.
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA) }
    Column(Modifier.fillMaxSize()) {
        GradientHeader("游戏库", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (entries.isEmpty()) Text("游戏库还是空的，发布作品后会出现在这里。", color = Color.White.copy(alpha = 0.7f))
            entries.forEach { entry ->
                val current = entry.id == state.projectId
                // For the open project the counts come from the state and assets passed in, not
                // from the snapshot. A project that gained a chapter after publishing therefore
                // shows the newer count, while the other entries show what was published.
                val (project, images) = if (current) state.project to assets else entry.state.project to entry.assets
                Panel {
                    Line(entry.title + if (current) "（当前项目）" else "")
                    // The image total adds sprites and backgrounds, e.g. 4 sprites and 2
                    // backgrounds show as 6 images. updatedAt is the epoch-millisecond time that
                    // snapshot took.
                    Line("${project.chapters.size} 章 · ${project.characters.size} 个角色 · ${images.sprites.size + images.backgrounds.size} 张图片 · ${format.format(Date(entry.updatedAt))}", secondary = true)
                    Row {
                        Button(onClick = { onPlay(entry) }) { Text("开始游玩") }
                        TextButton(onClick = { onEdit(entry) }) { Text("编辑") }
                        // The toast runs right after onDelete returns, regardless of whether the
                        // caller actually removed anything.
                        TextButton(onClick = {
                            onDelete(entry)
                            Toast.makeText(context, "已删除《${entry.title}》", Toast.LENGTH_SHORT).show()
                        }) { Text("删除") }
                    }
                }
            }
        }
    }
}
