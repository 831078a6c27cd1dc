/*
 * Holds one settings row's icon, title and description; iconColor defaults to the theme's Blue400
 * when omitted.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.obbevia.privatechat.ui.theme.Blue400 as blue400

internal data class SettingEntry(
    val icon: ImageVector,
    val title: String,
    val desc: String,
    val iconColor: Color = blue400
)
