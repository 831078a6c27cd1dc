/*
 * Reads one group member's private-chat memory for the given request text through the memory
 * pipeline, with the structured, episodic and foundation limits each set to 1.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

/** 读取群成员在私聊范围内的共享记忆。 */
internal class GroupMemberKnowledgeAction(
    private val viewModel: GroupChatViewModel,
    private val member: Operator,
    private val requestText: String
) {
    /**
     * The read is limited to the PRIVATE_CHAT caller scope and the "shared" workspace, whatever
     * the member's other memory holds.
     */
    suspend operator fun invoke(): String =
        viewModel.memoryV2Pipeline.buildPrivateMemoryContext(
            operatorId = member.id,
            structuredLimit = 1,
            episodicLimit = 1,
            foundationLimit = 1,
            query = requestText,
            callerScopesOverride = setOf("PRIVATE_CHAT"),
            effectiveWrittenWorkspaceIds = listOf("shared")
        )
}
