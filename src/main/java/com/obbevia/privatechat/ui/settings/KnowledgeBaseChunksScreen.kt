/*
 * Shows the chunks of one knowledge base as cards and lets the user edit, delete, enable or
 * disable each chunk and re-index the chunks still waiting. Every action runs in a coroutine on
 * the composition scope and then calls reload, which replaces the whole list with what the
 * repository returns, so the cards show stored values rather than local edits. The editing state
 * drives the edit dialog: a chunk in it opens the dialog for that chunk, and null closes it.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.db.Knowledge_base_chunks
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseIndexService
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** 一本知识库的分块：每块的标题、正文与索引状态，可编辑、删除、停用；改过的和重新启用的（待索引的）分块可重新索引。 */
@Composable
fun KnowledgeBaseChunksScreen(baseId: String, onBack: () -> Unit) {
    val repository: KnowledgeBaseRepository = koinInject()
    val indexService: KnowledgeBaseIndexService = koinInject()
    val scope = rememberCoroutineScope()
    var chunks by remember { mutableStateOf<List<Knowledge_base_chunks>>(emptyList()) }
    var editing by remember { mutableStateOf<Knowledge_base_chunks?>(null) }
    var indexing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Each call starts a new coroutine and is not awaited. The actions below call it after their
    // own write inside the same coroutine, so the read comes after the write.
    fun reload() = scope.launch { chunks = repository.getChunks(baseId) }
    LaunchedEffect(baseId) { reload() }
    // Counts chunks that are enabled and not yet indexed, and it is recomputed on each
    // recomposition. Example: enabled chunks with indexedAt 0, 0 and a timestamp, plus a disabled
    // chunk with 0, give 2.
    val dirty = chunks.count { it.enabled != 0L && it.indexedAt == 0L }

    // The button stays disabled while indexing is true, so a second tap cannot start a second run
    // before the first one returns.
    KnowledgeBasePage("分块", onBack) {
        Button(
            onClick = {
                indexing = true
                scope.launch {
                    val result = indexService.indexDirtyChunks(baseId)
                    // With succeeded 5 and failed 1 this gives "已重新索引 5 块，失败 1 块". With failed 0
                    // the failure part is dropped.
                    message = "已重新索引 ${result.succeeded} 块" + if (result.failed > 0) "，失败 ${result.failed} 块" else ""
                    indexing = false
                    reload()
                }
            },
            enabled = dirty > 0 && !indexing,
            modifier = Modifier.fillMaxWidth()
        ) { Text("重新索引（$dirty）") }
        if (message.isNotEmpty()) Text(message, color = TextSecondary, fontSize = 13.sp)
        if (chunks.isEmpty()) Text("暂无分块", color = TextTertiary, fontSize = 14.sp)
        chunks.forEach { chunk ->
            val state = when {
                chunk.enabled == 0L -> "已停用"
                chunk.indexError.isNotEmpty() -> "索引失败：${chunk.indexError}"
                chunk.indexedAt > 0 -> "已索引"
                else -> "待索引"
            }
            KnowledgeBaseCard("第 ${chunk.ordinal} 块  ${chunk.sourceHeading}", state) {
                Text(chunk.content, color = TextSecondary, fontSize = 13.sp, maxLines = 6)
                Row {
                    TextButton(onClick = { editing = chunk }) { Text("编辑") }
                    TextButton(onClick = { scope.launch { indexService.deleteChunk(chunk.id); reload() } }) { Text("删除") }
                    // The switch gets its checked value from the stored chunk, so it only flips
                    // after the write and the reload that follows it.
                    Switch(chunk.enabled != 0L, { on -> scope.launch { indexService.setChunkEnabled(chunk.id, on); reload() } })
                }
            }
        }
    }

    // The field states are keyed on chunk.id, so opening another chunk starts from that chunk's
    // heading, content and keywords.
    editing?.let { chunk ->
        var heading by remember(chunk.id) { mutableStateOf(chunk.sourceHeading) }
        var content by remember(chunk.id) { mutableStateOf(chunk.content) }
        var keywords by remember(chunk.id) { mutableStateOf(chunk.userKeywords) }
        // Save is enabled only while the content is not blank; the heading and keywords may be
        // empty. All three are trimmed, and the dialog closes before the write starts.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("编辑分块") },
            text = {
                Column {
                    OutlinedTextField(heading, { heading = it }, label = { Text("标题") }, singleLine = true)
                    OutlinedTextField(content, { content = it }, label = { Text("正文") }, minLines = 3)
                    OutlinedTextField(keywords, { keywords = it }, label = { Text("关键词") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = content.isNotBlank(), onClick = {
                    editing = null
                    scope.launch { repository.updateChunk(chunk.id, heading.trim(), content.trim(), keywords.trim()); reload() }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } }
        )
    }
}
