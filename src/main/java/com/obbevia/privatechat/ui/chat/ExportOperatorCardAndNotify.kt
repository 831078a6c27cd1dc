/*
 * Runs the card export on the IO dispatcher and reports the outcome with a long Toast. On success
 * the text depends on whether the avatar was included. On failure it shows the error's message, or
 * a default text when that message is null.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportOperatorCardAndNotify(
    viewModel: MainViewModel,
    settings: SettingsRepository,
    context: Context,
    op: Operator,
    uri: Uri,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            exportOperatorCardFile(viewModel, settings, context, op, uri)
        }
    }.onSuccess { includedAvatar ->
        val message = if (includedAvatar) {
            "角色设定已导出，头像已包含"
        } else {
            "角色设定已导出，头像未包含"
        }
        // Runs after withContext returns, so the Toast is shown from the caller's context rather
        // than from the IO thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: "导出角色设定失败", Toast.LENGTH_LONG).show()
    }
}
