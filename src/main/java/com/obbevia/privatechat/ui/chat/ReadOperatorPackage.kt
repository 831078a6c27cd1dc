/*
 * Opens the chosen Uri through the content resolver, parses it with readCompatible and closes the
 * stream; a null stream raises IllegalStateException.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.net.Uri
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.data.backup.OperatorPackageReader

internal fun readOperatorCard(
    context: Context,
    uri: Uri,
): OperatorPackage {
    return context.contentResolver.openInputStream(uri)?.use { input ->
        OperatorPackageReader().readCompatible(input)
    } ?: throw IllegalStateException("无法读取所选文件")
}
