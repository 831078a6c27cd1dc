/*
 * Maps a list through an expensive transform while reusing the previous call's results per key;
 * @Synchronized serialises calls on one instance.
 */
package com.obbevia.privatechat.util

/**
 * 按键缓存逐条转换的结果：来源与上次相同的条目直接复用，只转换新增或改动的；
 * 不再出现的键随之丢弃。
 */
class IncrementalMessageCache<K, S, R> {
    private var entries = mapOf<K, Pair<S, R>>()

    @Synchronized
    fun map(sources: List<S>, keyOf: (S) -> K, transform: (S) -> R): List<R> {
        val next = LinkedHashMap<K, Pair<S, R>>()
        val results = sources.map { source ->
            val key = keyOf(source)
            // A cached result is reused only if the stored source equals the new one by equals(),
            // so any changed field forces a fresh transform.
            val cached = entries[key]?.takeIf { it.first == source }
            (cached ?: (source to transform(source))).also { next[key] = it }.second
        }
        // Replacing the map keeps only keys seen in this call; if two sources share a key, the
        // later pair wins.
        entries = next
        return results
    }
}
