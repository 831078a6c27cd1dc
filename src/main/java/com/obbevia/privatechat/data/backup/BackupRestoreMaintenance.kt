package com.obbevia.privatechat.data.backup

/**
 * Set while a backup restore replaces the database; the background workers check it and stand
 * aside until the restore has finished.
 */
object BackupRestoreMaintenance {
    @Volatile
    var active: Boolean = false
}
