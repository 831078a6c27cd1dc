/*
 * Forwards to refreshAllOperatorStatus with its flag set to true.
 */
package com.obbevia.privatechat.viewmodel

/** 刷新全体干员状态。 */

suspend fun MainViewModel.refreshAllOperatorStatusOnChat() {
    this.refreshAllOperatorStatus(true)
}
