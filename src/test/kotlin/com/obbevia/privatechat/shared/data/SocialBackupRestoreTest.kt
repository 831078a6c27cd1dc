/*
 * Checks restoring a moments backup with its likes and comments. Comment ids are remapped, parents
 * are written before their replies, and a comment whose parent is missing keeps a parent of 0.
 * Likes and comments on moments not in the backup are dropped, and the counts are recomputed.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialBackupRestoreTest : DataTestBase() {
    private fun comment(id: Long, momentId: Long, parent: Long, time: Long, text: String) =
        MomentComment(id, momentId, "amiya", "阿米娅", text, parent, "", time)

    @Test
    fun commentsAreRestoredParentsFirstWithRemappedIds() = runBlocking {
        // Because a moment already exists, the restored one is found below by its content, not by
        // its backup id 50.
        repo.moments.insertMoment(Moment(operatorId = "x", operatorName = "x", content = "占位"))
        // The stored counts of 9 are not kept; the final check expects counts taken from the
        // restored rows.
        val backup = listOf(Moment(50, "kaltsit", "凯尔希", "备份", likeCount = 9, commentCount = 9, createdAt = 5))
        repo.restoreSocialBackup(
            moments = backup,
            likes = listOf(MomentLike(momentId = 50, operatorId = "amiya", operatorName = "阿米娅"), MomentLike(momentId = 77, operatorId = "w", operatorName = "W")),
            comments = listOf(
                // The reply is listed first and is older than its parent: it waits for the parent.
                comment(31, 50, 30, 1, "回复"),
                comment(30, 50, 0, 2, "评论"),
                comment(32, 50, 99, 3, "孤儿"),
                comment(33, 77, 0, 4, "别的动态"),
            ),
        )
        val restored = repo.getMomentsPaged(10, 0).first { it.content == "备份" }
        val comments = repo.getComments(restored.id).first()
        // Comments come back in time order 1, 2, 3; comment 33 on moment 77, which is not in the
        // backup, is dropped.
        assertEquals(listOf("回复", "评论", "孤儿"), comments.map { it.content })
        val parent = comments[1].id
        // The reply points to the new id of its parent, and the orphan whose parent 99 is missing
        // gets 0.
        assertEquals(listOf(parent, 0L, 0L), comments.map { it.parentCommentId })
        // The like on moment 77 is dropped too, leaving 1 like and 3 comments.
        assertEquals(1L to 3L, restored.likeCount to restored.commentCount)
    }
}
