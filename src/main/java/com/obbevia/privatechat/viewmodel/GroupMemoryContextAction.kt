/*
 * Builds the group's memory context by asking the pipeline for owner type "group" under the
 * session id, using the caller's query and restart time.
 */
package com.obbevia.privatechat.viewmodel

/** 读取群聊的向量记忆上下文。 */
internal class GroupMemoryContextAction(
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String,
    private val memoryQuery: String,
    private val memoryRestartAt: Long
) {
    /**
     * The structured limit is 2, while the episodic and foundation limits are 1.
     */
    suspend operator fun invoke(): String =
        viewModel.memoryV2Pipeline.buildOwnerMemoryContext(
            ownerType = "group",
            ownerId = groupSessionId,
            structuredLimit = 2,
            episodicLimit = 1,
            foundationLimit = 1,
            query = memoryQuery,
            restartAt = memoryRestartAt
        )
}
