/*
 * Shows one knowledge base's status and chunk count, and runs a text import in three steps. The
 * system picker returns a URI, the file is read and split into a preview, and a dialog shows the
 * preview. Confirming calls importBook, which indexes in the background and reports progress
 * through callbacks. Three states tie the steps together: picked drives the preview dialog,
 * progress is non-null while an import is being awaited (which also disables the import button),
 * and message holds the last result or error. reload reads the book and its chunk count again on
 * entry, after importBook returns, and after indexing ends.
 */
package com.obbevia.privatechat.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportException
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportPreview
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportService
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseIndexResult
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.ui.theme.TextSecondary
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/** 选中待导入的文件：文件名、原文和分块预览。 */
private class PickedText(val fileName: String, val rawContent: String, val preview: KnowledgeBaseImportPreview)

/**
 * 一本知识库：状态与分块数，导入文本（系统选择器选文件，预览分块后导入，索引在后台进行并显示进度），
 * 以及编辑、分配干员和查看分块的入口。
 */
@Composable
fun KnowledgeBaseDetailScreen(
    kbId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onAttachRoles: () -> Unit,
    onViewChunks: () -> Unit,
) {
    val repository: KnowledgeBaseRepository = koinInject()
    val importService: KnowledgeBaseImportService = koinInject()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var book by remember { mutableStateOf<KnowledgeBase?>(null) }
    var chunkCount by remember { mutableStateOf(0) }
    var picked by remember { mutableStateOf<PickedText?>(null) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var message by remember { mutableStateOf("") }
    /**
     * Loads the full chunk list only to take its size.
     */
    suspend fun reload() {
        book = repository.getKnowledgeBase(kbId)
        chunkCount = repository.getChunks(kbId).size
    }
    LaunchedEffect(kbId) { reload() }

    /**
     * A null URI means the picker was cancelled, and nothing happens.
     */
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // Clears the previous error or result so it does not remain beside a new preview.
            message = ""
            try {
                // The whole file is read on the IO dispatcher and decoded as UTF-8. A null stream
                // becomes an IOException, so it ends in the same 无法读取文件 message as a read failure.
                val raw = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
                } ?: throw IOException(uri.toString())
                // The name is the text after the last '/' in the URI's last segment; for example,
                // a segment "docs/notes.txt" gives "notes.txt". A KnowledgeBaseImportException
                // raised in this block is shown as 无法导入 and no dialog opens.
                picked = PickedText(uri.lastPathSegment.orEmpty().substringAfterLast('/'), raw, importService.preview(raw))
            } catch (e: KnowledgeBaseImportException) {
                message = "无法导入：${e.message}"
            } catch (e: IOException) {
                message = "无法读取文件：${e.message}"
            }
        }
    }

    /** 导入并等到后台索引结束；离开本页时只停止等待，索引照常进行。 */
    suspend fun import(text: PickedText, name: String) {
        // Turns the onComplete callback into a value that the suspend function can wait on.
        val done = CompletableDeferred<KnowledgeBaseIndexResult>()
        // Set before importBook so the bar and the disabled import button appear at once. The
        // starting total is the preview's chunk count, and onProgress then replaces it.
        progress = 0 to text.preview.chunks.size
        // The extension is the text after the last '.', or empty when there is none; for example,
        // "notes.txt" gives "txt". Passing id = kbId imports into this existing base.
        importService.importBook(
            name, text.rawContent, text.fileName, text.fileName.substringAfterLast('.', ""), id = kbId,
            onProgress = { indexed, total -> progress = indexed to total },
            onComplete = { done.complete(it) },
        )
        // This reload runs while indexing is still going, so the card shows the new status and
        // chunk count before indexing finishes.
        reload()
        // progress stays non-null until this wait ends, so the import button stays disabled for
        // the whole indexing run.
        val result = done.await()
        progress = null
        // Shows the total when nothing failed; otherwise it shows the failed count and the first
        // recorded error.
        message = if (result.failed == 0) "索引完成：共 ${result.total} 块" else "索引失败 ${result.failed} 块：${result.errors.first()}"
        reload()
    }

    KnowledgeBasePage(book?.name ?: "知识库", onBack) {
        // Until the book loads, or if it is not found, the page shows only the header.
        val current = book ?: return@KnowledgeBasePage
        KnowledgeBaseCard(
            "状态：${indexStatusLabel(current.indexStatus)}",
            "共 $chunkCount 块" + if (current.sourceFileName.isBlank()) "" else "，来自 ${current.sourceFileName}"
        ) {
            // Guards against a total of 0; for example, 3 of 12 gives a fraction of 0.25.
            progress?.let { (indexed, total) ->
                LinearProgressIndicator(progress = { if (total == 0) 0f else indexed / total.toFloat() }, modifier = Modifier.fillMaxWidth())
                Text("索引进度：$indexed / $total", color = TextSecondary, fontSize = 12.sp)
            }
        }
        if (message.isNotEmpty()) Text(message, color = TextSecondary, fontSize = 13.sp)
        Button(onClick = { picker.launch(arrayOf("text/*")) }, enabled = progress == null, modifier = Modifier.fillMaxWidth()) {
            Text("导入文本")
        }
        OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) { Text("编辑") }
        OutlinedButton(onClick = onAttachRoles, modifier = Modifier.fillMaxWidth()) { Text("分配干员") }
        OutlinedButton(onClick = onViewChunks, modifier = Modifier.fillMaxWidth()) { Text("查看分块") }
    }

    /**
     * The dialog shows the first 120 characters of the first chunk. The import uses the book's
     * name, or the file name if the book has not loaded. The dialog closes before the import
     * coroutine starts.
     */
    picked?.let { text ->
        AlertDialog(
            onDismissRequest = { picked = null },
            title = { Text("导入预览") },
            text = { Text("${text.fileName}：共 ${text.preview.chunks.size} 块\n\n${text.preview.chunks.first().content.take(120)}") },
            confirmButton = {
                TextButton(onClick = {
                    picked = null
                    scope.launch { import(text, book?.name ?: text.fileName) }
                }) { Text("导入") }
            },
            dismissButton = { TextButton(onClick = { picked = null }) { Text("取消") } }
        )
    }
}
