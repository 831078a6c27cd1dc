/*
 * Startup step that refreshes the daily LMB once, without delay.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun MainViewModel.runStartupRefreshDailyLmb() {
    // 每日自动获取 LMB
    refreshDailyLmb()
}
