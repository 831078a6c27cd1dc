/*
 * Saves a new retention length in days for one cleanup item, choosing the store by its preference
 * key. It then bumps a shared counter so readers can reload, and confirms with a toast.
 */
package com.obbevia.privatechat.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.obbevia.privatechat.shared.data.CleanupRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.updateMemoryRetention

internal suspend fun applyRetentionRule(
    item: CleanupItem,
    viewModel: MainViewModel,
    days: Int,
    settings: SettingsRepository,
    context: Context,
    refreshKey: MutableIntState
) {
    // Memory retention is owned by the view model; other rules are plain preferences
    if (item.prefKey == CleanupRepository.MEMORY_ITEMS_DAYS) {
        viewModel.updateMemoryRetention(days)
    } else {
        settings.putInt(item.prefKey, days)
    }
    // Bumping the shared key, e.g. 3 to 4, signals anything keyed on it to reread the saved rule.
    refreshKey.intValue += 1
    Toast.makeText(context, "已保存新的保留规则", Toast.LENGTH_SHORT).show()
}
