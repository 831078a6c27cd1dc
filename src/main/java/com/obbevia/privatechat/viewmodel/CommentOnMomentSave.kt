package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.insertCommentWithReplies
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentReplyTask
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

/**
 * Saves a moment comment together with the operator replies it should trigger, arms those
 * replies and refreshes the moment feed.
 *
 * @param onSaved invoked with `true` once the comment is persisted, or with `false` when the
 *   moment or parent comment is invalid, nothing was persisted, or saving failed before that.
 *   [submissionKey] is always removed from the pending submissions when this returns.
 */
internal suspend fun MainViewModel.commentOnMomentSave(
    momentId: Long,
    parentCommentId: Long,
    onSaved: (Boolean) -> Unit,
    operatorId: String, replyToName: String, operatorName: String, cleanContent: String, submissionKey: String
) {
    // Becomes true once the comment is persisted, so a later failure doesn't report false.
    var saved = false
    try {
        val moment = repository.getMoment(momentId)
        if (moment == null) {
            onSaved(false)
            return
        }
        val allOps: List<Operator> = repository.getAllOperatorsSync()
        val userName = userProfile.nickname

        val earlyParent = if (parentCommentId > 0L) repository.getCommentById(parentCommentId) else null
        // Guard: reject the parent comment if it doesn't belong to this moment.
        if (parentCommentId > 0L && (earlyParent == null || earlyParent.momentId != momentId)) {
            onSaved(false)
            return
        }
        // Comments nest one level deep: replying to comment 7 whose parent is 3 stores parent 3,
        // so the new comment joins thread 3.
        val resolvedParentId = earlyParent?.parentCommentId?.takeIf { it > 0 } ?: parentCommentId

        val replyTargets = mutableListOf<Operator>()
        // Only comments made as "user" trigger operator replies; operator comments get no reply
        // targets.
        val isUserComment = operatorId == "user"

        if (isUserComment) {
            // Naming the user as the reply target adds no operator.
            if (replyToName.isNotBlank() && replyToName.trim() != userName.trim()) {
                allOps.find { it.name == replyToName }?.let { replyTargets.add(it) }
            }
            if (!moment.isUserPost) {
                allOps.find { it.id == moment.operatorId }?.let { replyTargets.add(it) }
            }
            // Bystanders skip operators already targeted. The same operator can still be both
            // reply target and moment author, which distinctBy below removes.
            val existingTargetIds = replyTargets.map { it.id }.toSet()
            val bystanderCandidates = allOps.filter { op ->
                op.id !in existingTargetIds && op.name != userName && settings.getOperatorDynPermission(op.id)
            }
            bystanderCandidates.shuffled().take(pickBystanderReplyCount())
                .forEach { replyTargets.add(it) }
        }

        val comment = MomentComment(
            momentId = momentId, operatorId = operatorId, operatorName = operatorName,
            content = cleanContent,
            parentCommentId = resolvedParentId, replyToName = replyToName,
            createdAt = System.currentTimeMillis(),
            isRead = isUserComment
        )
        // Inserts the comment and builds one reply turn per distinct target once its id is known.
        val persisted = repository.moments.insertCommentWithReplies(comment) { newCommentId ->
            replyTargets.distinctBy { it.id }.map { target ->
                val triggerL1 = if (resolvedParentId > 0) resolvedParentId else newCommentId
                momentReplyTurn(
                    MomentReplyTask(
                        momentId = momentId, operatorId = target.id, speakerName = target.name,
                        userContent = cleanContent, parentCommentId = triggerL1,
                        userName = userName,
                        sourceCommentId = newCommentId
                    ),
                    forRepliedComment = target.id == moment.operatorId
                )
            }
        }
        if (persisted == null) {
            onSaved(false)
            return
        }
        saved = true
        armMomentReplies(persisted.second)
        onSaved(true)
        refreshMomentCommentCount(momentId)
        refreshMomentsNow()
        if (isUserComment) commentOnMomentMemoryIngest(comment, persisted, momentId)
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of being reported as a failed save.
        throw e
    } catch (e: Exception) {
        // If the comment was already saved, onSaved(true) has been called, so a later failure must
        // not send a second, contradicting result.
        if (!saved) onSaved(false)
        DebugLogger.diagnostic(
            "Moment/SubmissionFailure",
            "saved=$saved;type=${e::class.java.simpleName}"
        )
    } finally {
        pendingUserCommentSubmissions.remove(submissionKey)
    }
}
