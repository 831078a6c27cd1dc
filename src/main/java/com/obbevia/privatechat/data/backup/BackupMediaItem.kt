package com.obbevia.privatechat.data.backup

import kotlinx.serialization.Serializable

/**
 * One media file in a package: its path inside the package and the address it had on the device
 * that wrote it.
 */
@Serializable
data class BackupMediaItem(
    val path: String,
    val sourceUri: String,
)
