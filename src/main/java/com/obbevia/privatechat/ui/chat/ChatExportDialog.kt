/*
 * Builds a share preview of a chat by flattening the first eight messages into ShareMessage rows
 * and passing them to ChatShareDialog. A header row shows the operator's avatar and name.
 * Structured AI replies are reduced to their dialogue text before display. The user profile
 * supplies the self name and avatar, and the operator avatar URI serves both the header and the
 * other side of the chat.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.viewmodel.shared.UserProfile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun ChatExportDialog(
    operatorName: String,
    messages: List<ChatMessage>,
    userProfile: UserProfile,
    operatorAvatarUri: String = "",
    onDismiss: () -> Unit
) {
    // Only the first eight messages are kept, in list order; a shorter list passes through whole.
    val shareMsgs = messages.take(8).map { msg ->
        val content = if (msg.type == "ai_json") {
            // Any parse failure, such as content that is not a JSON object, falls back to the
            // first 80 characters of the raw text.
            try {
                val root = Json.parseToJsonElement(msg.content).jsonObject
                val segments = root["segments"] as? JsonArray
                segments?.mapNotNull { segEl ->
                    val seg = segEl.jsonObject
                    // The recalled flag is compared as text, ignoring case, so both a JSON true
                    // and the string "TRUE" drop the segment.
                    if (seg["recalled"]?.jsonPrimitive?.content?.equals("true", true) == true) return@mapNotNull null
                    val segType = seg["type"]?.jsonPrimitive?.content
                    // Example: segments dialogue "Hi", an action, then dialogue "Bye" yield "Hi
                    // Bye". If every segment is dropped, the result is an empty string, not the
                    // 80-character fallback.
                    if (segType == "dialogue") seg["content"]?.jsonPrimitive?.content else null
                }?.joinToString(" ") ?: msg.content.take(80)
            } catch (_: Exception) { msg.content.take(80) }
        } else {
            msg.content
        }
        // ai_json messages are also flagged as narration, alongside plain narration messages.
        ShareMessage(
            senderName = msg.senderName,
            content = content,
            isMe = msg.isMe,
            isSystem = msg.type == "system" || msg.senderName == "系统",
            isNarration = msg.type == "narration" || msg.type == "ai_json"
        )
    }
    ChatShareDialog(
        headerContent = {
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OperatorAvatarImage(operatorAvatarUri, operatorName, Modifier.size(36.dp))
                Spacer(Modifier.width(8.dp))
                Text(operatorName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        messages = shareMsgs,
        selfName = userProfile.nickname,
        selfAvatarUri = userProfile.avatarUri,
        otherAvatarUri = operatorAvatarUri,
        onDismiss = onDismiss
    )
}
