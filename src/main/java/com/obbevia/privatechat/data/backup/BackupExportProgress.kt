/*
 * Holds one export progress report: its stage, detail text, and completed and total counts, both
 * zero by default.
 */
package com.obbevia.privatechat.data.backup

data class BackupExportProgress(
    val stage: BackupExportStage,
    val detail: String,
    val completed: Long = 0,
    val total: Long = 0,
)
