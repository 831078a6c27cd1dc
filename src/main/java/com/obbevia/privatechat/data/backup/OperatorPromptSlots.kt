package com.obbevia.privatechat.data.backup

import kotlinx.serialization.Serializable

/**
 * An operator's prompts: the private-chat persona, the group-chat persona and the memory
 * injection. On import they take the place of the operator's own fields of the same names.
 */
@Serializable
data class OperatorPromptSlots(
    val privatePrompt: String = "",
    val groupPrompt: String = "",
    val memoryInjection: String = "",
)
