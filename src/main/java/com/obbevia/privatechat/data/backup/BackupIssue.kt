/*
 * Describes one backup problem by code, title, detail and count, and is skippable unless set
 * otherwise.
 */
package com.obbevia.privatechat.data.backup

data class BackupIssue(
    val code: String,
    val title: String,
    val detail: String,
    val count: Int,
    val skippable: Boolean = true,
)
