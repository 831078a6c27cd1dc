/*
 * Click handler for a comment: an unread comment is marked read in the view model and in the
 * shared list, then the callback always receives its moment id, comment id and operator name.
 */
package com.obbevia.privatechat.ui.moments

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.markCommentRead

internal class UnreadCommentClick(
    private val comment: MomentComment,
    private val viewModel: MainViewModel,
    private val onMomentClick: (Long, Long, String) -> Unit,
    private val comments: MutableState<List<MomentComment>>,
) : () -> Unit {
    override fun invoke() {
        if (!comment.isRead) {
            viewModel.markCommentRead(comment.id)
            // Assigning a new mapped list, rather than changing an item in place, sets the state's
            // value so observers of the state see the change.
            comments.value = comments.value.map { c ->
                if (c.id == comment.id) c.copy(isRead = true) else c
            }
        }
        onMomentClick(comment.momentId, comment.id, comment.operatorName)
    }
}
