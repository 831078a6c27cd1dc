/*
 * Pages older moments into the shared list under a mutex, using the oldest loaded moment as the
 * cursor and updating the loading, has-more and error flags around the fetch.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.loadMoreMoments() {
    _isLoadingMoments.value = true
    try {
        momentsLoadMutex.withLock {
            // Picks the oldest by time, with ties broken by id; an empty list gives no cursor, so
            // nothing is fetched and hasMore becomes false.
            val cursor = appState.moments.value.minWithOrNull(compareBy<Moment> { it.createdAt }.thenBy { it.id })
            // One extra item is requested to tell whether older moments remain.
            val more = if (cursor == null) emptyList() else repository.getMomentsBefore(cursor.createdAt, cursor.id, 21)
            _hasMoreMoments.value = more.size > 20
            if (more.isNotEmpty()) {
                // For duplicates by id, the already loaded copy is kept, and the list is re-sorted
                // newest first.
                appState.refreshMoments((appState.moments.value + more.take(20)).distinctBy { it.id }.sortedWith(compareByDescending<Moment> { it.createdAt }.thenByDescending { it.id }))
            }
            _momentLoadError.value = ""
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        _momentLoadError.value = "动态读取失败：${error.javaClass.simpleName}"
        DebugLogger.diagnostic("Moment/LoadFailed", "action=more,error=${error.javaClass.simpleName}:${error.message?.take(160)},loaded=${appState.moments.value.size}")
    } finally {
        _isLoadingMoments.value = false
    }
}
