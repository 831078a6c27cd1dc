/*
 * Builds the prompt and history windows for private chat. trimPromptHistory removes the oldest
 * history messages from a prompt list until the estimated token cost fits.
 * readPrivateHistoryWindow pages backwards from newest through stored chat messages. It stops once
 * enough of the user's own turns sit before an optional target message, or once the history runs
 * out.
 */
package com.obbevia.privatechat.shared.model

fun trimPromptHistory(
    messages: MutableList<AiMessage>,
    historyCount: Int,
    maxTokens: Int,
    estimate: (String) -> Int
): Int {
    require(historyCount >= 0 && historyCount < messages.size)
    // Index 0 and everything after the first historyCount history messages must be kept; history
    // occupies indices 1..historyCount.
    val required = listOf(messages.first()) + messages.drop(historyCount + 1)
    // Each message costs its estimate plus 10, so three 50-token messages cost 180.
    val requiredTokens = required.sumOf { estimate(it.content) + 10 }
    require(requiredTokens <= maxTokens) { "本轮必要内容超过手动上下文上限，请提高上下文上限或开启自动上下文；本轮输入未被裁剪" }
    var total = messages.sumOf { estimate(it.content) + 10 }; var removed = 0
    // Removing index 1 each time drops history oldest first.
    while (removed < historyCount && total > maxTokens) { total -= estimate(messages.removeAt(1).content) + 10; removed++ }
    return removed
}

fun privateHistoryRoundCount(messages: List<ChatMessage>): Int =
    messages.count { it.isMe } + if (messages.firstOrNull()?.isMe == false) 1 else 0

suspend fun readPrivateHistoryWindow(
    roundLimit: Int,
    restartAt: Long = 0L,
    excludedIds: Set<Long> = emptySet(),
    beforeMessageId: Long? = null,
    maxRows: Int = 20_000,
    fetchPage: suspend (ChatMessage?, Int) -> List<ChatMessage>
): PrivateHistoryWindow {
    val newestFirst = mutableListOf<ChatMessage>(); var coveredBeforeTarget = false
    var reachedScanLimit = false
    val target = roundLimit.coerceAtLeast(1)
    while (newestFirst.size < maxRows) {
        // The oldest row fetched so far is the paging cursor, and each page asks for at most 200
        // rows.
        val page = fetchPage(newestFirst.lastOrNull(), minOf(200, maxRows - newestFirst.size))
        if (page.isEmpty()) break
        newestFirst += page
        val chronological = newestFirst.asReversed()
        val targetIndex = beforeMessageId?.let { id -> chronological.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
        coveredBeforeTarget = beforeMessageId == null || targetIndex != null
        val usable = chronological.take(targetIndex ?: chronological.size)
            .filter { it.timestamp >= restartAt && it.id !in excludedIds && it.type !in setOf("system", "send_failed", "gift_reply_failed") }
        // The expression recomputes the size this page requested; a shorter page means no older
        // rows exist.
        val reachedRuntimeHistoryStart = page.size < minOf(200, maxRows - newestFirst.size + page.size) || page.last().timestamp < restartAt
        if (reachedRuntimeHistoryStart || (coveredBeforeTarget && usable.count { it.isMe } >= target)) break
        reachedScanLimit = newestFirst.size >= maxRows
    }
    return PrivateHistoryWindow(newestFirst.asReversed().toList(), newestFirst.size, reachedScanLimit)
}
