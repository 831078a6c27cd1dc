/*
 * Lets the user browse the current session's messages by date or by keyword, and open
 * AI-compressed history segments. On first composition it loads the date list and the segments
 * from the view model, then shows the first date's messages. Typing a keyword clears the date, and
 * tapping a date clears the keyword. Both paths cancel searchJob, start a new one and write into
 * the same results state. Tapping a result asks for confirmation before the view model jumps to it
 * and the screen navigates back; tapping a segment decodes its stored messages into a read-only
 * dialog.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbevia.privatechat.shared.data.AiReplyPreview
import com.obbevia.privatechat.shared.model.ChatHistorySegment
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.Surface
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.getCurrentHistorySegments
import com.obbevia.privatechat.viewmodel.getCurrentSessionMessageDates
import com.obbevia.privatechat.viewmodel.getCurrentSessionMessagesByDate
import com.obbevia.privatechat.viewmodel.getCurrentSessionMessagesByKeyword
import com.obbevia.privatechat.viewmodel.jumpToCurrentSessionMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * All query state lives in remembered locals here, so leaving and re-entering the screen starts
 * from an empty state and reloads through LaunchedEffect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistoryScreen(
    viewModel: MainViewModel,
    operatorName: String,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    // Kept in the order the view model returns; the first entry becomes the default selection.
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Highlights the matching date chip; a keystroke resets it to empty so that no chip stays
    // highlighted during a keyword search.
    var selectedDate by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // A non-null value shows the jump confirmation dialog for that message.
    var jumpTarget by remember { mutableStateOf<ChatMessage?>(null) }
    var historySegments by remember { mutableStateOf<List<ChatHistorySegment>>(emptyList()) }
    // Recomputed only inside a keyword search, so it can be stale while the keyword is blank; the
    // list reads it only when the keyword is not blank.
    var historyMatches by remember { mutableStateOf<List<ChatHistorySegment>>(emptyList()) }
    // A non-null value opens the dialog that shows the segment's archived messages.
    var selectedHistory by remember { mutableStateOf<ChatHistorySegment?>(null) }
    // The running search; a new keyword or date cancels it so a slower old one cannot win.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Selecting a date clears the search and loads that day's messages.
    fun loadDate(date: String) {
        // Clearing the keyword switches the list back to date mode, which brings back the chips
        // and the segment list.
        selectedDate = date
        keyword = ""
        searchJob?.cancel()
        searchJob = scope.launch {
            results = viewModel.getCurrentSessionMessagesByDate(date)
        }
    }

    // Keyed on Unit, so it runs once per entry into composition and not on later recompositions.
    LaunchedEffect(Unit) {
        dates = viewModel.getCurrentSessionMessageDates()
        historySegments = viewModel.getCurrentHistorySegments()
        // With no dates, the screen stops after loading the segments, so results stays empty and
        // the date-mode placeholder shows.
        val first = dates.firstOrNull() ?: return@LaunchedEffect
        selectedDate = first
        results = viewModel.getCurrentSessionMessagesByDate(first)
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .systemBarsPadding(),
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text(operatorName) },
                navigationIcon = {
                    Button(onClick = onBack) { Text("←") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Surface)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp)
        ) {
            // Each keystroke runs a fresh search, even for a blank value, because the view model
            // is queried with whatever the field holds.
            OutlinedTextField(
                value = keyword,
                onValueChange = { value ->
                    keyword = value
                    selectedDate = ""
                    searchJob?.cancel()
                    searchJob = scope.launch {
                        // Message matches come from the view model, while segment matches are
                        // computed locally on the next line. Both run in the same job, so a
                        // cancelled search updates neither list.
                        results = viewModel.getCurrentSessionMessagesByKeyword(value)
                        // A case-insensitive substring test on the title or on the raw
                        // messagesJson text. Because the JSON text is searched as it is, a keyword
                        // can also match field names inside it, not only message content.
                        historyMatches = historySegments.filter { segment ->
                            segment.title.contains(value, ignoreCase = true) ||
                                segment.messagesJson.contains(value, ignoreCase = true)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("搜索聊天记录", fontSize = 14.sp) }
            )
            Spacer(modifier = Modifier.height(10.dp))

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Date mode lists every segment above the chips, followed by a header for the
                // day's own messages. The keyword conditions on this block and the next cannot
                // both hold, so only one segment block appears at a time.
                if (keyword.isBlank() && historySegments.isNotEmpty()) {
                    item {
                        Text("AI压缩历史", color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Lazy keys must be unique within the list, so two segments with the same id
                    // would make the list fail.
                    items(historySegments, key = { it.id }) { segment ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Surface)
                                .clickable { selectedHistory = segment }
                                .padding(12.dp)
                        ) {
                            Text(segment.title, color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "${segment.startDate} / ${segment.endDate}",
                                color = TextTertiary,
                                fontSize = 11.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = segment.summary,
                                color = TextSecondary,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                    item {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text("今日与原文", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Keyword mode replaces the full segment list with only the segments that matched
                // the current keyword.
                if (keyword.isNotBlank() && historyMatches.isNotEmpty()) {
                    item {
                        Text("AI压缩历史匹配", color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    items(historyMatches, key = { it.id }) { segment ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Surface)
                                .clickable { selectedHistory = segment }
                                .padding(12.dp)
                        ) {
                            Text(segment.title, color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "${segment.startDate} / ${segment.endDate}",
                                color = TextTertiary,
                                fontSize = 11.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = segment.summary,
                                color = TextSecondary,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
                // The chips appear only in date mode; tapping one goes through loadDate, which
                // also cancels any running keyword search.
                if (keyword.isBlank()) {
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keyed by the date string itself, so the dates list must not contain
                            // duplicates.
                            items(dates, key = { it }) { date ->
                                val selected = date == selectedDate
                                Box(
                                    modifier = Modifier
                                        .background(if (selected) Primary else Card, RoundedCornerShape(999.dp))
                                        .clickable { loadDate(date) }
                                        .padding(horizontal = 10.dp, vertical = 7.dp)
                                ) {
                                    Text(
                                        text = date,
                                        color = if (selected) Color.White else TextSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
                // The empty text depends on the mode. When the keyword is blank it asks for a
                // date; otherwise it reports no matches.
                if (results.isEmpty()) {
                    item {
                        Text(
                            if (keyword.isBlank()) "选择日期查看聊天" else "没有找到匹配记录",
                            color = TextTertiary,
                            fontSize = 13.sp
                        )
                    }
                } else {
                    // A tap only records the target; the jump itself waits for the dialog below.
                    items(results, key = { it.id }) { msg ->
                        HistoryMessageItem(msg = msg, onClick = { jumpTarget = msg })
                    }
                }
            }
        }
    }

    // On confirm, the view model is asked to jump before onBack runs, so the chat page can
    // position on the message when it shows again.
    jumpTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { jumpTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.jumpToCurrentSessionMessage(target.id)
                        jumpTarget = null
                        onBack()
                    }
                ) { Text("跳转") }
            },
            dismissButton = {
                TextButton(onClick = { jumpTarget = null }) { Text("取消") }
            },
            title = { Text("跳转到这条聊天") },
            text = { Text("会回到聊天页并定位到选中的消息。") }
        )
    }

    selectedHistory?.let { segment ->
        val historyMessages = remember(segment.id) {
            // Malformed JSON becomes an empty list, and the dialog then shows just the title with
            // no rows. ignoreUnknownKeys lets stored messages carry fields that ChatMessage does
            // not declare.
            runCatching {
                Json { ignoreUnknownKeys = true }.decodeFromString(
                    ListSerializer(ChatMessage.serializer()),
                    segment.messagesJson
                )
            }.getOrDefault(emptyList())
        }
        AlertDialog(
            onDismissRequest = { selectedHistory = null },
            confirmButton = {
                TextButton(onClick = { selectedHistory = null }) { Text("关闭") }
            },
            title = { Text(segment.title, color = TextPrimary) },
            text = {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The key joins id and timestamp, so archived messages that share an id but
                    // differ in time still get distinct keys. An exact repeat of both would still
                    // clash.
                    items(historyMessages, key = { "${it.id}_${it.timestamp}" }) { msg ->
                        HistoryMessageItem(msg = msg, onClick = {})
                    }
                }
            }
        )
    }
}

/**
 * Used both for live results, where a tap opens the jump dialog, and for archived messages, where
 * onClick does nothing.
 */
@Composable
private fun HistoryMessageItem(msg: ChatMessage, onClick: () -> Unit) {
    // Fallback order: own messages first, then a non-blank sender name, and otherwise the system
    // label.
    val sender = when {
        msg.isMe -> "我"
        msg.senderName.isNotBlank() -> msg.senderName
        else -> "系统"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Card)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = sender,
                color = if (msg.isMe) Primary else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = historyTime(msg.timestamp),
                color = TextTertiary,
                fontSize = 11.sp
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = historyPreview(msg),
            color = TextSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * A new formatter is built on each call and uses the default locale and time zone. It shows
 * month-day and 24-hour time without the year, so messages from different years can look alike.
 */
private fun historyTime(timestamp: Long): String {
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
}

/**
 * Picks the preview text by message type. Image content is read as a JSON object, ai_json content
 * goes through AiReplyPreview with a limit of 120, and any other type is shown as its raw content.
 */
private fun historyPreview(msg: ChatMessage): String {
    if (msg.type == "image") {
        return try {
            // A valid JSON value that is not an object ends the function with the bare image
            // label. A parse error lands in the catch below with the same result.
            val obj = Json { ignoreUnknownKeys = true }.parseToJsonElement(msg.content) as? JsonObject ?: return "[图片]"
            // A missing field, or a field that is not a primitive, yields an empty string, so the
            // code falls through to the next candidate.
            val caption = (obj["caption"] as? JsonPrimitive)?.content.orEmpty()
            val summary = (obj["visionSummary"] as? JsonPrimitive)?.content.orEmpty()
            // A caption is preferred over the vision summary. For example, a blank caption with a
            // 100-character summary shows the image label followed by the summary's first 40
            // characters.
            when {
                caption.isNotBlank() -> "[图片] $caption"
                summary.isNotBlank() -> "[图片] ${summary.take(40)}"
                else -> "[图片]"
            }
        } catch (_: Exception) { "[图片]" }
    }
    if (msg.type == "ai_json") {
        // A null from extract falls back to the AI-reply label, so the row never shows the raw
        // JSON for this type.
        return AiReplyPreview.extract(msg.content, 120) ?: "[AI回复]"
    }
    return msg.content
}
