/*
 * Holds the counts and error texts from an index rebuild; errors default to empty.
 */
package com.obbevia.privatechat.viewmodel

data class IndexRebuildResult(
    val eligible: Int,
    val succeeded: Int,
    val failed: Int,
    val skipped: Int,
    val errors: List<String> = emptyList(),
)
