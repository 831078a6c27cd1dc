/*
 * Lists the stages that an export progress report can name.
 */
package com.obbevia.privatechat.data.backup

enum class BackupExportStage {
    SNAPSHOT,
    MEDIA,
    WRITE_CACHE,
    VALIDATE_CACHE,
    COPY_DESTINATION,
}
