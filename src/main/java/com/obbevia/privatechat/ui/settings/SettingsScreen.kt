/*
 * Builds the settings tab as one scrolling column of rows. The four fixed rows from SettingsRows
 * come first, followed by any extra entries given to the screen. Every row, fixed or extra, is
 * drawn by SettingItem, and tapping a row calls its own callback.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary

/** 设置页（首页的“设置”标签）：每个设置项一行，点击进入对应页面。 */
@Composable
internal fun SettingsScreen(
    onDataManage: () -> Unit,
    onCredits: () -> Unit,
    onAppearance: () -> Unit,
    onStartup: () -> Unit,
    entries: List<Pair<SettingEntry, () -> Unit>> = emptyList(),
) {
    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "设置")
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The fixed rows always come before the extra entries.
            SettingsRows(onDataManage, onCredits, onAppearance, onStartup).invoke()
            // The entries default to empty, leaving only the four fixed rows.
            entries.forEach { (entry, onClick) -> SettingItem(entry, onClick) }
        }
    }
}

/** 设置列表的一行：带底色的图标、标题、说明和右箭头。 */
@Composable
internal fun SettingItem(entry: SettingEntry, onClick: () -> Unit) {
    // The padding comes after clickable, so the whole padded row responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(entry.iconColor.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(entry.icon, contentDescription = null, tint = entry.iconColor, modifier = Modifier.size(22.dp))
        }
        // weight(1f) takes the remaining width, which pushes the arrow to the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(entry.title, color = TextPrimary, fontSize = 15.sp)
            Text(entry.desc, color = TextSecondary, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextTertiary)
    }
}
