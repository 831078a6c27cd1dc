/*
 * Loads a group's stored messages once per groupId, parses them into flat history entries and
 * keeps them in state. The keyword field then filters that list on every recomposition, and the
 * LazyColumn renders whatever matches.
 */
package com.obbevia.privatechat.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.chat.util.MessageParser
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 群聊记录：群里的全部发言（成员回复逐条展开），新的在前；可按关键词查找发言或发言者。 */
@Composable
fun GroupChatHistoryScreen(viewModel: MainViewModel, groupName: String, groupId: String, onBack: () -> Unit) {
    var entries by remember { mutableStateOf(emptyList<GroupHistoryEntry>()) }
    var keyword by remember { mutableStateOf("") }
    // Keyed on groupId only, so messages arriving while the screen is open are not picked up.
    LaunchedEffect(groupId) {
        // Only text and ai_json messages reach the parser; other types are left out of the
        // history.
        val messages = viewModel.repository.getMessagesSync(groupId).filter { it.type in setOf("text", "ai_json") }
        // asReversed returns a reversed view of the parsed list rather than a copy.
        entries = MessageParser.parse(messages, true, GroupSenderColor::invoke, { "" }, "", null, null)
            .map { GroupHistoryEntry(it.senderName, it.content, it.timestamp, it.isMe, it.isNarration) }
            .asReversed()
    }
    // Remembered so the formatter is built once; it uses the device locale.
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // The keyword is trimmed. Content matches ignoring case, but speaker names match
    // case-sensitively. A blank keyword, including " ", lists every entry.
    val shown = entries.filter { keyword.isBlank() || keyword.trim().let { k -> it.content.contains(k, ignoreCase = true) || it.speaker.contains(k) } }
    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "${groupName}的聊天记录", onBack = onBack)
        OutlinedTextField(
            value = keyword,
            onValueChange = { keyword = it },
            placeholder = { Text("搜索聊天记录") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        )
        LazyColumn(Modifier.fillMaxSize()) {
            items(shown) { entry ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Row {
                        // The speaker's colour comes from GroupSenderColor, the same function
                        // handed to the parser.
                        Text(entry.speaker, color = GroupSenderColor(entry.speaker), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(format.format(Date(entry.timestamp)), color = TextTertiary, fontSize = 11.sp)
                    }
                    // Narration lines are drawn in the tertiary colour to set them apart.
                    Text(entry.content, color = if (entry.isNarration) TextTertiary else TextPrimary, fontSize = 15.sp)
                }
            }
        }
    }
}
