package com.obbevia.privatechat.ui.moments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import com.obbevia.privatechat.ui.chat.formatChatTime
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.SurfaceVariant
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.MomentCommentsLoader
import com.obbevia.privatechat.viewmodel.commentOnMoment
import com.obbevia.privatechat.viewmodel.comments
import java.util.UUID

/**
 * 一条动态的详情：正文、点赞与评论。点评论回复其作者；从未读列表进来时（[commentId] 大于 0）
 * 先对准那条评论的作者 [name]。
 */
@Composable
fun MomentDetailScreen(
    viewModel: MainViewModel,
    momentId: Long,
    commentId: Long,
    name: String,
    onBack: () -> Unit,
    onOperatorClick: (String) -> Unit
) {
    val commentsState = viewModel.comments.collectAsState()
    val likesState = remember(momentId) { viewModel.repository.moments.getLikes(momentId) }.collectAsState(emptyList())
    val replyTarget = remember { mutableStateOf(if (commentId > 0L) Triple(commentId, name, "") else Triple(0L, "", "")) }
    var moment by remember { mutableStateOf<Moment?>(null) }
    var draft by remember { mutableStateOf("") }
    var submissionKey by remember { mutableStateOf(UUID.randomUUID().toString()) }

    LaunchedEffect(momentId) { MomentCommentsLoader(viewModel, momentId).run() }
    // Read again when comments arrive, so the counts stay current.
    LaunchedEffect(momentId, commentsState.value.size) { moment = MomentDetailLoader(viewModel, momentId)(this) }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "详情", onBack = onBack)
        val shown = moment
        LazyColumn(Modifier.weight(1f)) {
            if (shown != null) item {
                MomentDetailItemContent(
                    shown, viewModel, viewModel.operators.value.find { it.id == shown.operatorId }, viewModel.userProfile.nickname,
                    onOperatorClick, momentId, likesState, commentsState, replyTarget
                )(this)
            }
        }
        Row(Modifier.fillMaxWidth().background(Card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val target = replyTarget.value.second
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f),
                placeholder = { Text(if (target.isBlank()) "评论..." else "回复$target") }
            )
            TextButton(
                onClick = {
                    viewModel.commentOnMoment(momentId, replyTarget.value.first, target, draft, submissionKey) { saved ->
                        if (saved) {
                            draft = ""
                            replyTarget.value = Triple(0L, "", "")
                            submissionKey = UUID.randomUUID().toString()
                        }
                    }
                },
                enabled = draft.isNotBlank()
            ) { Text("发送") }
        }
    }
}

/**
 * 详情页的动态卡片：头像、名字、正文、点赞的人和全部评论。点名字打开与他的私聊，点评论回复其作者。
 */
@Composable
fun MomentDetailCard(
    moment: Moment,
    likes: List<MomentLike>,
    comments: List<MomentComment>,
    userName: String,
    onOperatorClick: (String) -> Unit,
    avatarUri: String,
    onReply: (Long, String) -> Unit,
    onLike: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(12.dp)).background(Card).padding(12.dp)) {
        Row {
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(8.dp))) { OperatorAvatarImage(avatarUri, moment.operatorName) }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    moment.operatorName, color = Primary, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    modifier = Modifier.clickable { if (!moment.isUserPost) onOperatorClick(moment.operatorName) }
                )
                Text(formatChatTime(moment.createdAt), color = TextTertiary, fontSize = 12.sp)
            }
        }
        Text(moment.content, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.padding(vertical = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val liked = likes.any { it.operatorId == "user" }
            Text(if (liked) "♥ 已赞" else "♡ 赞", color = Primary, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onLike).padding(end = 12.dp))
            Text(likes.joinToString("，") { it.operatorName }, color = TextSecondary, fontSize = 13.sp)
        }
        Column(Modifier.padding(top = 8.dp).fillMaxWidth().background(SurfaceVariant)) {
            for (comment in comments) {
                val fromUser = comment.operatorId == "user"
                Row(Modifier.fillMaxWidth().clickable { if (!fromUser) onReply(comment.id, comment.operatorName) }.padding(8.dp, 4.dp)) {
                    Text(
                        comment.operatorName, color = Primary, fontSize = 14.sp,
                        modifier = Modifier.clickable { if (!fromUser && comment.operatorName != userName) onOperatorClick(comment.operatorName) }
                    )
                    if (comment.replyToName.isNotBlank()) Text(" 回复 ${comment.replyToName}", color = TextSecondary, fontSize = 14.sp)
                    Text("：${comment.content}", color = TextPrimary, fontSize = 14.sp)
                }
            }
        }
    }
}
