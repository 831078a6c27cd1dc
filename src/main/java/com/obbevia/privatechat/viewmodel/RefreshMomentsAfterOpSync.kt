/*
 * Delegates directly to refreshMomentsNow, adding no work of its own.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun MainViewModel.refreshMomentsAfterOpSync() {
    refreshMomentsNow()
}
