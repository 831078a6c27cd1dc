package com.obbevia.privatechat.ui.moments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.ui.chat.formatChatTime
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first

/** 朋友圈里还没读过的评论，进页时读一次；点一条记为已读并打开它所在的动态。 */
@Composable
fun UnreadMessagesScreen(viewModel: MainViewModel, onBack: () -> Unit, onMomentClick: (Long, Long, String) -> Unit) {
    val comments = remember { mutableStateOf<List<MomentComment>>(emptyList()) }
    LaunchedEffect(Unit) { comments.value = viewModel.repository.moments.getUnreadComments().first() }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "新消息", onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            items(comments.value, key = { it.id }) { comment ->
                Column(
                    Modifier.fillMaxWidth().padding(12.dp, 6.dp).clip(RoundedCornerShape(12.dp)).background(Card)
                        .clickable(onClick = UnreadCommentClick(comment, viewModel, onMomentClick, comments)).padding(12.dp)
                ) {
                    Text(
                        comment.operatorName, color = if (comment.isRead) TextTertiary else Primary,
                        fontWeight = if (comment.isRead) FontWeight.Normal else FontWeight.Bold, fontSize = 15.sp
                    )
                    Text(comment.content, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.padding(vertical = 4.dp))
                    Text(formatChatTime(comment.createdAt), color = TextTertiary, fontSize = 12.sp)
                }
            }
        }
    }
}
