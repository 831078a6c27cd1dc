/*
 * Lists the archives of the current session and runs four flows from local state: saving through
 * `saving`, `title` and `note`, loading through `selected`, renaming through `renaming` and the
 * shared `title`, and deleting immediately. The list is a repository Flow collected into
 * `archives`. Every write goes through the repository or chatViewModel, and the list refreshes
 * only when that Flow emits again. Each dialog is shown while its state is set, and each confirm
 * button clears that state first.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.db.Chat_archives
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.loadArchiveSession
import com.obbevia.privatechat.viewmodel.saveArchive
import kotlinx.coroutines.launch

/**
 * 与 [currentOperator] 的会话存档：把当前篇章存为存档（标题、备注），列出存档，选一个读取后，它替换当前篇章并回到聊天页；
 * 存档可以重命名、删除。还在整理（没有摘要）的存档不能读取。
 */
@Composable
fun ChatArchiveScreen(viewModel: MainViewModel, currentOperator: Operator, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var archives by remember { mutableStateOf<List<Chat_archives>>(emptyList()) }
    var selected by remember { mutableStateOf<Chat_archives?>(null) }
    var renaming by remember { mutableStateOf<Chat_archives?>(null) }
    var saving by remember { mutableStateOf(false) }
    // The save and rename dialogs share `title`. Each opener overwrites it before showing its
    // dialog, with an empty string for save and the archive's current title for rename.
    var title by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Keyed on the operator id, so the session is read once when the effect starts. If there is no
    // current session nothing is collected and the list stays empty. collect suspends for the life
    // of the effect and stops when the key changes or the screen leaves.
    LaunchedEffect(currentOperator.id) {
        viewModel.currentSession.value?.let { session -> viewModel.repository.getChatArchives(session.id).collect { archives = it } }
    }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader("${currentOperator.name}的存档", onBack) {
            TextButton(onClick = { title = ""; note = ""; saving = true }) { Text("保存当前篇章", color = Primary) }
        }
        // The empty-state text sits above the list, and the LazyColumn is still composed beneath
        // it.
        if (archives.isEmpty()) {
            Text("还没有存档", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by archive id keeps each row tied to its archive when the Flow emits a
            // reordered or shortened list.
            items(archives, key = { it.id }) { archive ->
                Column(
                    Modifier.fillMaxWidth()
                        .background(Card, RoundedCornerShape(12.dp))
                        .clickable { selected = archive }
                        .padding(12.dp)
                ) {
                    Text(archive.title, color = Primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Any mode other than "offline" is labelled online, and any status other than
                    // "ready" adds the still-organising marker. For example, mode "online" with
                    // status "pending" shows the time, then online, then the organising marker.
                    Text(
                        formatChatTime(archive.createdAt) + (if (archive.mode == "offline") " · 线下" else " · 线上") +
                            (if (archive.status == "ready") "" else " · 整理中"),
                        color = TextTertiary,
                        fontSize = 11.sp
                    )
                    if (archive.note.isNotBlank()) Text(archive.note, color = TextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // Only the first 120 characters of the summary are shown.
                    Text(archive.summary.take(120), color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                    Row {
                        TextButton(onClick = { title = archive.title; renaming = archive }) { Text("重命名", color = Primary) }
                        // Deletion runs without confirmation, and the row disappears when the
                        // repository Flow emits the new list.
                        TextButton(onClick = { scope.launch { viewModel.repository.deleteChatArchive(archive.id) } }) { Text("删除", color = ErrorRed) }
                    }
                }
            }
        }
    }
    // The dialog is cleared before the session is read. If there is no current session, the
    // confirm button simply closes it.
    selected?.let { archive ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("读取存档「${archive.title}」") },
            text = { Text("当前篇章会保存为历史记录，然后换成这个存档的内容。") },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    val session = viewModel.currentSession.value ?: return@TextButton
                    scope.launch {
                        // onBack runs only when loadArchiveSession reports success. On failure the
                        // user stays on this screen.
                        viewModel.chatViewModel.loadArchiveSession(archive.id, session) { ok -> if (ok) onBack() }
                    }
                }) { Text("读取") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("取消") } }
        )
    }
    // The title and note are passed as typed, blank title included.
    if (saving) {
        AlertDialog(
            onDismissRequest = { saving = false },
            title = { Text("保存当前篇章") },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, label = { Text("标题（留空则自动起名）") }, singleLine = true)
                    OutlinedTextField(note, { note = it }, label = { Text("备注（可选）") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    saving = false
                    viewModel.currentSession.value?.let { viewModel.chatViewModel.saveArchive(it, title, note) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { saving = false }) { Text("取消") } }
        )
    }
    // A blank title closes the dialog without renaming, and a non-blank title is trimmed before it
    // is stored.
    renaming?.let { archive ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名存档") },
            text = { OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renaming = null
                    if (title.isNotBlank()) scope.launch { viewModel.repository.renameChatArchive(archive.id, title.trim()) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } }
        )
    }
}
