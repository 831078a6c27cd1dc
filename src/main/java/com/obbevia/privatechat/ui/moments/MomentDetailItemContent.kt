/*
 * Renders one moment's detail card inside a lazy list item. It reads the current likes and
 * comments states, picks an avatar and builds reply and like callbacks for MomentDetailCard. Reply
 * taps write the reply-target state held by the caller.
 */
package com.obbevia.privatechat.ui.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.likeMoment

internal class MomentDetailItemContent(
    private val moment: Moment,
    private val viewModel: MainViewModel,
    private val momentOp: Operator?,
    private val userName: String,
    private val onOperatorClick: (String) -> Unit,
    private val momentId: Long,
    private val likesState: State<List<MomentLike>>,
    private val commentsState: State<List<MomentComment>>,
    private val replyTargetState: MutableState<Triple<Long, String, String>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading .value during composition makes this item recompose whenever the likes or
        // comments list changes.
        val likes = likesState.value
        val comments = commentsState.value
        // A non-blank profile avatar is used only for the user's own post. Otherwise the
        // operator's avatar is used, or an empty string when momentOp is null. For example,
        // isUserPost true with a blank profile avatar falls back to momentOp's avatar.
        val avatarUri: String = if (moment.isUserPost && !viewModel.userProfile.avatarUri.isBlank()) {
            viewModel.userProfile.avatarUri
        } else {
            momentOp?.avatarUri ?: ""
        }
        // Replying to the name that is already the target clears the reply target
        val onReply = remember {
            { commentId: Long, name: String ->
                replyTargetState.value = if (replyTargetState.value.second == name) Triple(0L, "", "") else Triple(
                        commentId,
                        name,
                        ""
                    )
                Unit
            }
        }
        // Keyed on viewModel, momentId and userName, so a change to any of them rebuilds the
        // lambda with fresh values.
        val onLike = remember(viewModel, momentId, userName) { { viewModel.likeMoment(momentId, "user", userName) } }
        MomentDetailCard(
            moment, likes, comments, userName, onOperatorClick, avatarUri,
            onReply, onLike
        )
    }
}
