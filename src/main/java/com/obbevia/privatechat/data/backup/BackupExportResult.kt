/*
 * Groups an export's outputs: the manifest, the payload, the media collector's result and the
 * staged file.
 */
package com.obbevia.privatechat.data.backup

import java.io.File

data class BackupExportResult(
    val manifest: BackupManifest,
    val payload: BackupPayload,
    val media: BackupMediaCollector.Result,
    val stagedFile: File,
)
