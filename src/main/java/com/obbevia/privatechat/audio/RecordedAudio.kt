package com.obbevia.privatechat.audio

/**
 * 一段录好的语音：WAV 文件的路径与时长（毫秒）。
 */
data class RecordedAudio(
    val path: String,
    val durationMs: Long
)
