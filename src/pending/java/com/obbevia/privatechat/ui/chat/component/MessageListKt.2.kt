package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.ui.chat.formatChatTime
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.theme.AccentOrange as accentOrange
import com.obbevia.privatechat.ui.theme.ErrorRed as errorRed
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

// Gift message card: lays out the gift's recipients, optional image, name,
// and an optional retry prompt.
@Composable
private fun GiftMessageCard(
    message: ChatUiMessage,
    showTime: Boolean,
    alpha: Float,
    onRetry: (() -> Unit)?,
) {
    // Alpha is applied to the outer column, so the timestamp fades along with the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha)
            .padding(horizontal = 32.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showTime) {
            Text(
                text = formatChatTime(message.timestamp),
                modifier = Modifier.padding(bottom = 6.dp),
                color = textTertiary,
                fontSize = 11.sp,
            )
        }

        // Clip comes before background so the tint follows the rounded corners; padding comes
        // after border so content sits inside the outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(accentOrange.copy(alpha = 0.14f))
                .border(1.dp, accentOrange.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank imageUri skips the spacer as well as the image, so no empty gap is left
            // above the recipients row.
            if (message.imageUri.isNotBlank()) {
                AsyncImage(
                    model = message.imageUri,
                    contentDescription = message.giftName,
                    modifier = Modifier.size(116.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(10.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Left without a description because the text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = accentOrange,
                )
                Spacer(Modifier.width(5.dp))
                // Up to four recipients are all listed; beyond that only the first three are shown
                // plus a count, so six recipients read "A、B、C 等 6 人". An empty list joins to a
                // blank string, and ifBlank swaps in "角色" for either branch.
                Text(
                    text = "赠予 ${
                        (if (message.giftRecipients.size <= 4) {
                            message.giftRecipients.joinToString("、")
                        } else {
                            message.giftRecipients.take(3).joinToString("、") +
                                " 等 ${message.giftRecipients.size} 人"
                        }).ifBlank { "角色" }
                    }",
                    fontSize = 13.sp,
                    color = textSecondary,
                )
            }

            Spacer(Modifier.height(4.dp))
            Text(
                text = "「${message.giftName}」",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
            )
            // A null onRetry means nothing to retry, so the prompt and its click target are left
            // out entirely.
            if (onRetry != null) {
                // Keyed on onRetry so the wrapper lambda is only rebuilt when the callback
                // changes, giving clickable the same instance across recompositions.
                val retryClick = remember(onRetry) { { onRetry() } }
                Text(
                    text = "角色回复生成失败，点击重试",
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable(onClick = retryClick),
                    color = errorRed,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
