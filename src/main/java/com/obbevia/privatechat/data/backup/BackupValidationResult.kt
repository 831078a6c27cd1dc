/*
 * Models the outcome of checking a backup: either a usable manifest or a rejection reason.
 */
package com.obbevia.privatechat.data.backup

sealed interface BackupValidationResult {
    /**
     * Issues default to empty, so a Valid result can carry findings without being rejected.
     */
    data class Valid(
        val manifest: BackupManifest,
        val issues: List<BackupIssue> = emptyList(),
    ) : BackupValidationResult

    data class Invalid(
        val reason: String,
    ) : BackupValidationResult
}
