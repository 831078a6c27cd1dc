/*
 * Scans text and returns, in order, each top-level balanced {...} or [...] span; a block left
 * unclosed at the end of the text is dropped.
 */
package com.obbevia.privatechat.shared.network

object JsonBlockExtractor {
    // Collects top-level balanced {...} or [...] blocks, ignoring brackets inside string literals
    fun extract(raw: String): List<String> {
        val blocks = mutableListOf<String>()
        var start = -1
        var closing = '\u0000'
        var depth = 0
        var inString = false
        var escaped = false
        for (i in raw.indices) {
            val c = raw[i]
            // Outside a block, only an opening bracket matters, so text between blocks is
            // discarded.
            if (start < 0) {
                when (c) {
                    '{', '[' -> {
                        start = i
                        closing = if (c == '{') '}' else ']'
                        depth = 1
                    }
                }
                continue
            }
            if (escaped) {
                escaped = false
                continue
            }
            when {
                c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                !inString -> when (c) {
                    // Only the block's own bracket kind changes depth. In {"k":"}",l:[1]}, the
                    // quoted } and the inner [ and ] are ignored, and depth reaches 0 only at the
                    // last }.
                    raw[start] -> depth++
                    closing -> {
                        depth--
                        if (depth == 0) {
                            blocks += raw.substring(start, i + 1)
                            start = -1
                        }
                    }
                }
            }
        }
        return blocks
    }
}
