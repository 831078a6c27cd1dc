/*
 * Serializable origins a memory can come from, encoded by constant name.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class MemorySourceKind {
    PRIVATE_CHAT,
    GROUP_CHAT,
    MOMENT,
    MOMENT_COMMENT,
    DIARY,
    MANUAL_MEMORY
}
