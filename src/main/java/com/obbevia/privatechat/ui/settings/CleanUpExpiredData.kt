/*
 * Runs the view model's expiry cleanup and reports the outcome in a toast; only a successful run
 * bumps the refresh counter.
 */
package com.obbevia.privatechat.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.cleanupAllExpired

internal suspend fun cleanUpExpiredData(
    viewModel: MainViewModel,
    context: Context,
    refreshKey: MutableIntState,
    cleaningUp: MutableState<Boolean>
) {
    // runCatching sends any thrown exception to the failure branch instead of past the flag reset.
    runCatching { viewModel.cleanupAllExpired() }
        .onSuccess {
            refreshKey.intValue += 1
            Toast.makeText(context, "已按当前规则清理过期数据", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, "清理失败：${it.message ?: "请稍后重试"}", Toast.LENGTH_LONG).show()
        }
    // Cleared after either outcome, so a failed cleanup still ends the in-progress state.
    cleaningUp.value = false
}
