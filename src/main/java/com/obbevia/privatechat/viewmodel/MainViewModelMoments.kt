/*
 * Extension functions behind the moments feed: state views, likes, user comments and posts,
 * generated moments, and the operator likes and comments after a post. Work runs in
 * viewModelScope. generateLikesAndComments recounts comments and refreshes the feed in its finally
 * block, even after a failure. Replies owed to mentions or comments are stored as ReplyTurn rows
 * and armed twice, as an in-process job in pendingCommentJobs and as a MomentReplyScheduler
 * fallback. Generated moments come only from operators with moment permission, and scheduled
 * generation stops early while the chat configuration reports an error.
 */
package com.obbevia.privatechat.viewmodel

import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.automation.MomentReplyScheduler
import com.obbevia.privatechat.shared.data.insertCommentIfMomentExists
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.data.insertMomentWithReplies
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.util.DebugLogger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 已加载的动态，新的在前。 */
val MainViewModel.moments: StateFlow<List<Moment>> get() = appState.moments
/**
 * Read-only views of the paging and generation state that MainViewModel holds in internal mutable
 * flows.
 */
val MainViewModel.isLoadingMoments: StateFlow<Boolean> get() = _isLoadingMoments
val MainViewModel.hasMoreMoments: StateFlow<Boolean> get() = _hasMoreMoments
val MainViewModel.momentLoadError: StateFlow<String> get() = _momentLoadError
val MainViewModel.momentGenerateStatus: StateFlow<MomentGenerateStatus> get() = _momentGenerateStatus
/** 当前打开的动态的评论，旧的在前。 */
val MainViewModel.comments: StateFlow<List<MomentComment>> get() = _comments

/** 以 [userName] 的名义给动态点赞（同一人只算一次），然后刷新动态列表。 */
fun MainViewModel.likeMoment(momentId: Long, operatorId: String, userName: String) {
    // The like is saved before the refresh, so the refreshed list includes it.
    viewModelScope.launch {
        repository.moments.likeMoment(momentId, operatorId, userName)
        refreshMomentsNow()
    }
}

fun MainViewModel.markCommentRead(id: Long) {
    viewModelScope.launch { repository.moments.markCommentRead(id) }
}

/**
 * 用户评论动态，或回复 [parentCommentId]（[replyToName] 为被回复者）。同一个 [submissionKey] 在上一次提交
 * 完成前再提交不会重复保存；[onSaved] 收到是否已保存。
 */
fun MainViewModel.commentOnMoment(
    momentId: Long, parentCommentId: Long, replyToName: String, content: String, submissionKey: String,
    onSaved: (Boolean) -> Unit
) {
    val clean = content.trim()
    // An empty comment or a key that is still pending returns here without calling onSaved.
    if (clean.isEmpty() || !pendingUserCommentSubmissions.add(submissionKey)) return
    viewModelScope.launch {
        // The nickname is read when the save starts.
        commentOnMomentSave(momentId, parentCommentId, onSaved, "user", replyToName, userProfile.nickname, clean, submissionKey)
    }
}

/**
 * 用户发一条自己的动态，干员们随后点赞、评论。[mentionedIds] 里的干员各有一个回复轮次，必定评论
 * （进程结束了也由 [MomentReplyScheduler] 补做）。
 */
fun MainViewModel.postUserMoment(content: String, mentionedIds: List<String> = emptyList()) {
    val clean = content.trim()
    if (clean.isEmpty()) return
    viewModelScope.launch {
        // Ids with no matching current operator are dropped, so they get no turn and are not
        // stored as mentions.
        val mentioned = operators.value.filter { it.id in mentionedIds }
        val moment = Moment(operatorId = "user", operatorName = userProfile.nickname, content = clean, isUserPost = true,
            mentionedOperatorIds = mentioned.joinToString(",") { it.id }, createdAt = System.currentTimeMillis())
        // The moment and its mention turns are inserted together; the lambda receives the new
        // moment id used in each turn id.
        val (momentId, turns) = repository.moments.insertMomentWithReplies(moment) { id -> mentioned.map { momentMentionTurn(id, it, moment) } }
        // Arming comes first so mention replies are scheduled before the other reactions start.
        armMomentReplies(turns)
        refreshMomentsNow()
        ingestMomentDeferred(moment, momentId)
        // A null author excludes nobody, so every operator with permission can react.
        generateLikesAndComments(momentId, null)
    }
}

/** 立即让每名有动态权限的干员各发一条动态；已在催发时不再开始。进度见 [momentGenerateStatus]。 */
fun MainViewModel.forceGenerateMoments() {
    // If a forced run is already in progress, anywhere in the process, this returns without
    // touching the status.
    if (!MainViewModel.forceGenerating.compareAndSet(false, true)) return
    // Set before the launch, so the screen shows progress at once.
    _momentGenerateStatus.value = MomentGenerateStatus(true, "准备中...")
    val debugOpId = DebugLogger.beginOperation("动态催发", "全部角色", "手动")
    viewModelScope.launch { ForceGenerateMomentsTask(this@forceGenerateMoments, debugOpId).run() }
}

/**
 * 把 [dateKey]（北京时间 yyyyMMdd）这天的动态补足到 [target] 条：当天计划里排了动态投递的干员和这天已补发过的
 * 都算数，其余有动态权限的干员随机补发，每人至多一条。[onProgress] 收到进度。
 */
internal suspend fun MainViewModel.generateAllMoments(target: Int, dateKey: String, onProgress: (String) -> Unit) {
    // Returns without progress messages while the chat configuration has an error.
    if (sharedUtils.chatConfigurationError() != null) return
    val operators = repository.getAllOperatorsSync()
    // An operator counts if settings record a moment for that day or a delivery key
    // "<dateKey>-moment-<id>" exists; the count is not limited to operators with permission.
    val counted = operators.filter {
        settings.getMomentCount(it.id, dateKey) > 0 || repository.dailyDeliveries.exists("$dateKey-moment-${it.id}")
    }
    val missing = (operators - counted.toSet()).filter { settings.getOperatorDynPermission(it.id) }
        .shuffled().take((target - counted.size).coerceAtLeast(0))
    missing.forEachIndexed { i, op ->
        onProgress("${op.name} 正在发动态（${i + 1}/${missing.size}）")
        try {
            // The day's count rises only when generation returns an id; the likes and comments job
            // is started, not awaited.
            generateOneForOpSync(op, MomentTriggerType.SCHEDULED)?.let { settings.incrementMomentCount(op.id, dateKey); generateLikesAndComments(it, op) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stopping the scope stops the loop; other failures are
            // logged and the next operator continues.
            throw e
        } catch (e: Exception) {
            DebugLogger.diagnostic("MomentGen/Failed", "operator=${op.id},error=${e.javaClass.simpleName}")
        }
    }
}

/** 北京时间的日期格式，例如 beijingSdf("yyyyMMdd")。 */
internal fun beijingSdf(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

/** 随机一名有动态权限的干员发一条动态，进度见 [momentGenerateStatus]。 */
fun MainViewModel.generateOneMoment() {
    viewModelScope.launch {
        // A done callback clears the generating flag, so the status shows only the final message.
        generateOneMomentWithProgress { msg, done -> _momentGenerateStatus.value = MomentGenerateStatus(!done, msg) }
    }
}

/**
 * 别的干员为动态 [momentId]（由 [author] 发出，用户的动态为 null）点赞、评论，在后台进行：有动态权限的干员里
 * 随机至多三人点赞，一两人经模型写评论。用户动态下的评论记为未读。
 */
internal fun MainViewModel.generateLikesAndComments(momentId: Long, author: Operator?): Job = viewModelScope.launch {
    try {
        // A deleted moment ends the job, but the finally block still refreshes.
        val moment = repository.getMoment(momentId) ?: return@launch
        val others = operators.value.filter { it.id != author?.id && settings.getOperatorDynPermission(it.id) }.shuffled()
        // nextInt(0, 4) gives 0 to 3 likers, taken from the front of the shuffled list.
        others.take(Random.nextInt(0, 4)).forEach { repository.moments.likeMoment(momentId, it.id, it.name) }
        // 动态里提到的干员由各自的回复轮次评论。
        for (op in others.filter { it.id !in moment.mentionedOperatorIds.split(',') }.take(Random.nextInt(1, 3))) {
            // Private-chat memory is included only if the "moment" scene may inject private chat
            // memory.
            val memory = buildCommenterMemoryContext(op.id, moment.operatorId, moment.content, settings.isMemoryInjectionAllowed("moment", MemorySourceKind.PRIVATE_CHAT.name))
            val prompt = "你是${op.name}。${op.privatePrompt.ifBlank { op.description }}\n${memory}\n" +
                "${moment.operatorName}发了一条朋友圈动态，用${op.name}的口吻评论一两句，只输出评论内容。"
            val reply = sharedUtils.chat(listOf(AiMessage("system", prompt), AiMessage("user", moment.content)), "MomentComment").trim()
            // A blank reply is skipped, and the loop moves to the next commenter.
            if (reply.isBlank()) continue
            // The comment is saved only if the moment still exists; under the user's own post it
            // starts unread, so the user gets a notice.
            repository.moments.insertCommentIfMomentExists(
                MomentComment(
                    momentId = momentId, operatorId = op.id, operatorName = op.name, content = reply,
                    createdAt = System.currentTimeMillis(), isRead = !moment.isUserPost
                )
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic("Moment/InteractionFailed", "moment=$momentId,error=${e.javaClass.simpleName}")
    } finally {
        // Runs on success, failure and early return, so counts and the feed stay current.
        repository.moments.refreshCommentCounts()
        refreshMomentsNow()
    }
}

/**
 * 评论时参考的记忆：近期朋友圈里与评论者或作者有关的动态；[includePrivate] 时再加上评论者与用户私聊的
 * 最近一份每日摘要。
 */
internal suspend fun MainViewModel.buildCommenterMemoryContext(
    commenterId: String?, authorId: String?, queryText: String?, includePrivate: Boolean
): String {
    val social = sharedUtils.buildRecentSocialContext(setOfNotNull(commenterId, authorId), queryText.orEmpty(), 5, "moment")
    // The daily summary is added only when private memory is allowed and a commenter id is given;
    // it comes from the commenter's first session.
    val daily = if (!includePrivate || commenterId == null) null else repository.getAllSessionsSync().find { it.operatorId == commenterId }
        ?.let { repository.getLatestDailyBySession(it.id) }
    // Blank parts are dropped; with neither part the result is an empty string.
    return listOfNotNull(social.ifBlank { null }, daily?.let { "【与${userProfile.nickname}的近况】\n${it.content}" })
        .joinToString("\n")
}

/** 评论后旁观的干员里再有几人来回复：0 或 1。 */
internal fun pickBystanderReplyCount(): Int = Random.nextInt(0, 2)

internal suspend fun MainViewModel.refreshMomentCommentCount(momentId: Long) = repository.moments.refreshCommentCounts()

/**
 * 排下评论的回复轮次：在本进程里到时执行，同时交给 [MomentReplyScheduler] 稍后补做
 * （进程已结束或这次没做成时；做完的轮次它直接跳过）。
 */
internal fun MainViewModel.armMomentReplies(turns: List<ReplyTurn>) {
    for (turn in turns) {
        // The fallback fires a minute after the turn's next attempt time, giving the in-process
        // job the first try.
        MomentReplyScheduler.schedule(getApplication(), turn.id, turn.nextAttemptAt + 60_000L)
        // An existing job for the same turn id is kept, so arming twice starts no duplicate.
        pendingCommentJobs.computeIfAbsent(turn.id) { armMomentRepliesJob(viewModelScope, turn) }
    }
}
