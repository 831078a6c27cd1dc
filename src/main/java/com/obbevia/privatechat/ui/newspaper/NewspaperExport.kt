/*
 * Builds a plain-text copy of an edition and writes it to a document Uri chosen elsewhere, then
 * reports the outcome through shared state. exportNewspaper produces the text first, and it stays
 * in exportTextState until saveNewspaperText runs.
 */
package com.obbevia.privatechat.ui.newspaper

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.newspaper.NEWSPAPER_DISCLAIMER
import com.obbevia.privatechat.newspaper.NewspaperEdition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNewspaperText(
    context: Context,
    uri: Uri,
    exportTextState: MutableState<String>,
    exportMessageState: MutableState<String>
) {
    // Any exception, or a null output stream, counts as a failure and produces the retry message.
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use {
                it.write(exportTextState.value)
            } ?: error("无法保存")
        }.isSuccess
    }
    exportMessageState.value = if (ok) "已导出报纸正文与现实来源" else "导出失败，请重试"
}

/** 导出用的纯文本：报头、各篇正文与整期的现实来源。 */
internal fun exportNewspaper(edition: NewspaperEdition): String = buildString {
    appendLine("《泰拉见闻报》${edition.date}")
    appendLine(NEWSPAPER_DISCLAIMER)
    // A blank line goes before each article, and blank sections and subtitles are left out.
    edition.articles.forEach { article ->
        appendLine()
        if (article.section.isNotBlank()) appendLine("【${article.section}】")
        appendLine(article.title)
        if (article.subtitle.isNotBlank()) appendLine(article.subtitle)
        article.paragraphs.forEach(::appendLine)
    }
    appendLine()
    appendLine("现实来源")
    edition.sources.forEach { appendLine("${it.id}. ${it.title}（${it.site}，${it.publishedAt}）${it.url}") }
}
