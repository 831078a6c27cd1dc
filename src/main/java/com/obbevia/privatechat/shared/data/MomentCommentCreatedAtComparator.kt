/*
 * Orders moment comments by createdAt ascending, so earlier comments come first and equal times
 * compare as 0.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment

internal class MomentCommentCreatedAtComparator : Comparator<MomentComment> {
    override fun compare(a: MomentComment, b: MomentComment): Int =
        a.createdAt.compareTo(b.createdAt)
}
