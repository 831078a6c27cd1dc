/*
 * Pairs an operator package's manifest and payload with optional raw avatar bytes kept outside the
 * payload.
 */
package com.obbevia.privatechat.data.backup

data class OperatorPackage(
    val manifest: BackupManifest,
    val payload: OperatorPackagePayload,
    val avatarBytes: ByteArray? = null,
)
