package com.obbevia.privatechat.data.backup

import java.io.File

/**
 * Gathers the media files a full backup carries: the pictures that rows point at by a path of
 * this device (operator and user avatars). A path whose file is gone is counted as missing.
 */
class BackupMediaCollector {
    data class Result(val sources: List<BackupMediaSource>, val missing: Int)

    fun collect(paths: Collection<String>): Result {
        val local = paths.filter { it.startsWith("/") }.distinct()
        val files = local.map(::File).filter { it.isFile }
        val sources = files.mapIndexed { index, file ->
            BackupMediaSource(BackupMediaItem("media/${index}_${file.name}", file.absolutePath)) { file.inputStream() }
        }
        return Result(sources, local.size - files.size)
    }
}
