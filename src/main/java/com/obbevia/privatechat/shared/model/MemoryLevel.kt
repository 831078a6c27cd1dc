/*
 * Declaration order makes L1 lowest and L3 highest in comparisons.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 记忆层级，按常量名存库：L1 原始事实，逐级晋升为 L2、L3。
 */
@Serializable
enum class MemoryLevel {
    L1,
    L2,
    L3
}
