/*
 * Draws one support-chat message as a row whose side, bubble colours and avatar depend on whether
 * the role is the user's. Each optional part (image, text, red packet, error row) is drawn only
 * when its field holds something. Both callbacks receive only the message id. A claim's return
 * value becomes a short toast, and restoring the draft is left entirely to the caller. Which
 * button shows comes from msg as given, so the bubble changes only when the caller passes an
 * updated message.
 */
package com.obbevia.privatechat.ui.support

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.shared.settings.AgentProfile
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.AccentOrange
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.viewmodel.AiSupportMessage
import com.obbevia.privatechat.ui.theme.OnPrimary as onPrimary
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.Surface as surface
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

/**
 * 客服对话里的一条消息：客服在左、博士在右。回复可带龙门币红包（领取一次）；
 * 没有得到回复的问题显示原因，可取回输入栏重新编辑。
 */
@Composable
internal fun SupportBubble(
    msg: AiSupportMessage,
    agent: AgentProfile,
    userAvatarUri: String,
    onClaimRedPacket: (Long) -> Int,
    onRestoreDraft: (Long) -> Unit,
) {
    // Read during composition because the click lambdas below need a Context for Toast and cannot
    // read CompositionLocals themselves.
    val context = LocalContext.current
    // Only the exact role string "user" counts as the user's own message; any other role,
    // including an unexpected one, is drawn on the agent side.
    val mine = msg.role == "user"
    // spacedBy with an alignment both puts 8.dp between avatar and column and packs the whole row
    // to the end for own messages, or to the start otherwise.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (mine) Alignment.End else Alignment.Start)
    ) {
        // Emitted before the column so the agent avatar sits on the left; the user's avatar is
        // emitted after the column instead, mirroring the layout.
        if (!mine) OperatorAvatarImage(agent.avatarUri, agent.name, Modifier.size(36.dp))
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank imageUri skips the image entirely instead of leaving an empty 140.dp box.
            if (msg.imageUri.isNotBlank()) {
                AsyncImage(model = msg.imageUri, contentDescription = "图片", modifier = Modifier.size(140.dp))
            }
            // Image-only messages carry blank text, so no empty coloured bubble is drawn under the
            // picture.
            if (msg.text.isNotBlank()) {
                Text(
                    msg.text,
                    color = if (mine) onPrimary else textPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .widthIn(max = 260.dp)
                        .background(if (mine) primary else surface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // A zero or negative amount shows no packet at all.
            if (msg.redPacket > 0) {
                Row(
                    Modifier.background(AccentOrange, RoundedCornerShape(10.dp)).padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("龙门币红包 ${msg.redPacket}", color = Color.White, fontSize = 14.sp)
                    // Once claimed, the button is replaced by a fixed label, so claiming is
                    // offered only while this message says it is unclaimed.
                    if (msg.redPacketClaimed) {
                        Text("已领取", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
                    } else {
                        // onClaimRedPacket is called synchronously on the click; any result of 0
                        // or less is shown as the failure toast, while e.g. 50 is shown as the
                        // amount received.
                        TextButton(onClick = {
                            val amount = onClaimRedPacket(msg.id)
                            val text = if (amount > 0) "已领取 $amount 龙门币" else "红包没能领取"
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                        }) { Text("领取", color = Color.White) }
                    }
                }
            }
            // The error row with its re-edit button is shown only on the user's own messages; an
            // error on an agent message is not displayed.
            if (mine && msg.error.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(msg.error, color = ErrorRed, fontSize = 12.sp)
                    // Only the message id is handed back; moving the text into the input bar is up
                    // to the caller.
                    TextButton(onClick = { onRestoreDraft(msg.id) }) { Text("重新编辑", fontSize = 12.sp, color = textTertiary) }
                }
            }
        }
        if (mine) OperatorAvatarImage(userAvatarUri, "我", Modifier.size(36.dp))
    }
}
