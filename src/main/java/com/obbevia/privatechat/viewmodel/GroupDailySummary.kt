package com.obbevia.privatechat.viewmodel

/**
 * A startedAt of zero or below disables the cutoff; with no usable summary, a placeholder string
 * is returned.
 */
internal class GroupDailySummary(
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String,
    private val startedAt: Long
) {
    // A summary created before the restart point is ignored.
    suspend operator fun invoke(): String =
        viewModel.repository.getLatestDailyBySession(groupSessionId)
            ?.takeIf { startedAt <= 0L || it.createdAt >= startedAt }
            ?.content
            ?: "无"
}
