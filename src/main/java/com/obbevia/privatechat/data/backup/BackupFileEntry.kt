/*
 * Records one backup file's path, size and SHA-256 text, and can be serialized with kotlinx.
 */
package com.obbevia.privatechat.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupFileEntry(
    val path: String,
    val size: Long,
    val sha256: String,
)
