package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.model.KnowledgeBase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Imports a book's text into a knowledge base: the text is split into chunks and saved, and the
 * index is built in the background on the application [scope], so it outlives the screen.
 */
class KnowledgeBaseImportService(
    private val repository: KnowledgeBaseRepository,
    private val indexService: KnowledgeBaseIndexService,
    private val scope: CoroutineScope,
) {
    /**
     * Normalizes line breaks and blank runs, then cuts the text into chunks of at most
     * [MAX_CHUNK_CHARS] characters; a heading line (Markdown "#" or "第…章") starts a new chunk and
     * becomes the source heading of the chunks after it.
     *
     * @throws KnowledgeBaseImportException when no body text remains.
     */
    fun preview(rawContent: String): KnowledgeBaseImportPreview {
        val normalized = rawContent.replace("\r\n", "\n").replace('\r', '\n')
            .lines().joinToString("\n") { it.trimEnd() }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
        val chunks = mutableListOf<KnowledgeBaseChunkDraft>()
        var heading = ""
        val buffer = StringBuilder()
        fun flush() {
            if (buffer.isNotBlank()) chunks += KnowledgeBaseChunkDraft(chunks.size + 1, heading, buffer.toString().trim())
            buffer.clear()
        }
        for (line in normalized.lines()) {
            if (HEADING.matches(line.trim())) {
                flush()
                heading = line.trim().trimStart('#').trim()
                continue
            }
            for (piece in line.chunked(MAX_CHUNK_CHARS)) {
                if (buffer.length + piece.length > MAX_CHUNK_CHARS) flush()
                buffer.append(piece).append('\n')
            }
        }
        flush()
        if (chunks.isEmpty()) throw KnowledgeBaseImportException("没有可导入的正文")
        return KnowledgeBaseImportPreview(normalized, chunks)
    }

    /**
     * Saves the book (status "processing") with its chunks under [id], replacing the chunks of a book
     * already there, and starts indexing it; [onProgress]
     * gets (done, total) chunks and [onComplete] the result, also after a whole-task failure.
     */
    suspend fun importBook(
        name: String,
        rawContent: String,
        sourceFileName: String = "",
        sourceFormat: String = "",
        id: String = UUID.randomUUID().toString(),
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        onComplete: (KnowledgeBaseIndexResult) -> Unit = {},
    ): KnowledgeBase {
        val preview = preview(rawContent)
        val now = System.currentTimeMillis()
        val book = KnowledgeBase(
            id = id,
            name = name,
            rawContent = preview.normalizedContent,
            sourceFileName = sourceFileName,
            sourceFormat = sourceFormat,
            indexStatus = "processing",
            createdAt = now,
            updatedAt = now,
        )
        repository.insertBook(book, preview.chunks)
        scope.launch { indexService.runIndexTask(book.id, onProgress, onComplete) }
        return book
    }

    /**
     * Continues the indexing of a book left "processing" (the app was stopped mid-way): only the
     * chunks not indexed yet are embedded. A failure of the whole run marks the book "failed".
     */
    fun resumeBackgroundProcessing(kb: KnowledgeBase): Job = scope.launch {
        try {
            indexService.indexDirtyChunksTask(kb.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            runCatching { repository.updateIndexStatus(kb.id, "failed") }
        }
    }

    private companion object {
        const val MAX_CHUNK_CHARS = 500
        val HEADING = Regex("#{1,6}\\s+.+|第[0-9零一二三四五六七八九十百千]+[章节回卷部篇].{0,30}")
    }
}
