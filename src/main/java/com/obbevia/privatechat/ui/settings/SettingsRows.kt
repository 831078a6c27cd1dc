/*
 * Emits four settings rows in a fixed order, building each row's entry from an icon, title,
 * description and color. Each entry is handed to SettingItem with its matching callback from the
 * constructor, so the caller decides what every row does.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obbevia.privatechat.ui.theme.Primary as primary

// Aux class for SettingsScreen.kt
internal class SettingsRows(
    private val onDataManage: () -> Unit,
    private val onCredits: () -> Unit,
    private val onAppearance: () -> Unit,
    private val onStartup: () -> Unit,
) {
	/**
	 * Composable, so it must be called from within a composition.
	 */
	@Composable
	fun invoke() {
		// Only this row's callback is onDataManage; reordering these lines changes the screen's
		// row order.
		SettingItem(SettingEntry(Icons.Default.AutoFixHigh, "数据管理与备份", "统计信息、自动清理与完整备份", Color(4287323382)), onDataManage)
		SettingItem(SettingEntry(Icons.Default.Favorite, "感谢名单与联系方式", "支持股东名单与联系方式", primary), onCredits)
		SettingItem(SettingEntry(Icons.Default.DarkMode, "外观设置", "白天/黑夜模式、界面外观", Color(4284513675)), onAppearance)
		SettingItem(SettingEntry(Icons.Default.AutoAwesome, "开屏设置", "每日首次演出、提示音与重播", Color(4294940672)), onStartup)
	}

}
