package com.obbevia.privatechat.data.backup

import kotlinx.serialization.Serializable

/**
 * The manifest.json of a package: format version, the package's kind, the app version and time
 * that wrote it, and the path, size and SHA-256 of every other file in it, checked on reading.
 */
@Serializable
data class BackupManifest(
    val formatVersion: Int,
    val kind: String,
    val appVersionName: String,
    val createdAt: Long,
    val files: List<BackupFileEntry> = emptyList(),
)
