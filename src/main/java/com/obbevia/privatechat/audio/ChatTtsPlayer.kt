package com.obbevia.privatechat.audio

/**
 * 把文本按句末标点（或每满 120 字）切成句子，标点保留在句末。
 * 切不出任何非空句子时返回原文本。
 */
private fun splitSentences(text: String): List<String> {
    val marks = "。！？!?；;\n"
    val out = mutableListOf<String>()
    val sb = StringBuilder()
    for (ch in text) {
        sb.append(ch)
        // Text without punctuation is cut every 120 characters, even mid-word.
        val flush = marks.contains(ch) || sb.length >= 120
        if (flush) {
            val s = sb.toString().trim()
            if (s.isNotBlank()) out += s
            sb.clear()
        }
    }
    val tail = sb.toString().trim()
    if (tail.isNotBlank()) out += tail
    // Blank input still yields one element: the original text, untrimmed.
    return if (out.isEmpty()) listOf(text) else out
}
