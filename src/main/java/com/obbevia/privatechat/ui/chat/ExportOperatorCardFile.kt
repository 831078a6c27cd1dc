/*
 * Builds an operator card package through OperatorPackageService and writes its payload and
 * optional media to the chosen Uri with OperatorPackageWriter. The returned flag tells the caller
 * whether media was written.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.net.Uri
import com.obbevia.privatechat.data.backup.BackupMediaSource
import com.obbevia.privatechat.data.backup.OperatorPackagePayload
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.data.backup.OperatorPackageWriter
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.MainViewModel

internal suspend fun exportOperatorCardFile(
    viewModel: MainViewModel,
    settings: SettingsRepository,
    context: Context,
    op: Operator,
    uri: Uri,
): Boolean {
    val packageService = OperatorPackageService(viewModel.repository, settings)
    val (payload, media) = packageService.exportCard(context, op.id)
    // Mode "w" opens the target for writing; a null stream is turned into an IllegalStateException
    // below, which the notifying caller shows as a Toast.
    val stream = context.contentResolver.openOutputStream(uri, "w")
    // use closes the stream even when the writer throws; the version name falls back to "unknown"
    // when the package reports none.
    stream?.use { output ->
        OperatorPackageWriter(
            appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown",
        ).write(output, payload, media)
    } ?: throw IllegalStateException("无法写入所选位置")
    // True only when exportCard returned media, which the caller reports as the avatar being
    // included.
    return media != null
}
