/*
 * Names the restore phases, listed from validation through runtime rebuild and ending with
 * COMPLETED and FAILED.
 */
package com.obbevia.privatechat.data.backup

/**
 * High-level restore phases.
 */
enum class BackupRestoreStage {
    VALIDATING,
    CREATING_SAFETY_BACKUP,
    STOPPING_BACKGROUND_WORK,
    RESTORING_DATABASE,
    RESTORING_MEDIA,
    REBUILDING_RUNTIME,
    COMPLETED,
    FAILED,
}
