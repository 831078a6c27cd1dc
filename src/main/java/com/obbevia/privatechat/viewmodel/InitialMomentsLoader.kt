/*
 * Loads the first page of moments into app state while holding the moments mutex, keeping the
 * loading flag set throughout and recording whether more pages exist or the failure's class name.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.util.DebugLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/**
     * Loads the first page of moments; one extra item is requested to tell whether more exist.
     */
internal class InitialMomentsLoader(
    private val model: MainViewModel
) {
    suspend fun run() {
        model._isLoadingMoments.value = true
        try {
            model.momentsLoadMutex.withLock {
                val momentPage = model.repository.getMomentsPaged(limit = 21, offset = 0)
                // 21 rows back means another page exists; only the first 20 are shown.
                model._hasMoreMoments.value = momentPage.size > 20
                model.appState.refreshMoments(momentPage.take(20))
                model._momentLoadError.value = ""
            }
        } catch (e: Exception) {
            // Cancellation propagates instead of showing as a load error.
            if (e is CancellationException) throw e
            model._momentLoadError.value = "动态读取失败：${e.javaClass.simpleName}"
            DebugLogger.diagnostic("Moment/LoadFailed", "action=initial,error=${e.javaClass.simpleName}:${e.message?.take(160)},loaded=${model.appState.moments.value.size}")
        } finally {
            model._isLoadingMoments.value = false
        }
    }
}
