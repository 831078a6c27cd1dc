package com.obbevia.privatechat.ui.newspaper

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNewspaperText(
    context: Context,
    uri: Uri,
    exportTextState: MutableState<String>,
    exportMessageState: MutableState<String>
) {
    // The write runs on IO, and the message is set afterwards.
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream becomes an error, so it counts as a failure just like a write
            // exception.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use {
                it.write(exportTextState.value)
            } ?: error("无法保存")
        }.isSuccess
    }
    exportMessageState.value = if (ok) "已导出报纸正文与现实来源" else "导出失败，请重试"
}
