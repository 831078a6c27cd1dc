/*
 * Lets the user pick one of the AppearanceSkin entries. currentAppearanceSkin gives the selected
 * skin, and both the dark-mode switch and each skin row pass a chosen skin to saveAppearanceSkin,
 * with the SettingsRepository injected through Koin. Rows are built from AppearanceSkin.entries in
 * declaration order. Each row takes its name, description and preview colours from presentation(),
 * and SkinPreview turns those colours into a small mock-up.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.AppearanceSkin
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.currentAppearanceSkin
import com.obbevia.privatechat.ui.theme.saveAppearanceSkin
import org.koin.compose.koinInject

/** 各皮肤的名称、说明与预览色（背景、卡片、强调、输入框、文字），取自 Color.kt 里对应的配色。 */
private fun AppearanceSkin.presentation(): Triple<String, String, PreviewColors> = when (this) {
    // This when is used as an expression over the enum, so it must cover every entry. Adding a
    // skin without a branch here fails to compile.
    AppearanceSkin.Light -> Triple("白天", "明亮简洁的默认界面", PreviewColors(Color(0xFFF2F2F7), Color(0xFFFFFFFF), Color(0xFF4A7FDC), Color(0xFFE8E8ED), Color(0xFF1C1C1E)))
    AppearanceSkin.Dark -> Triple("黑夜", "深色界面，夜里不刺眼", PreviewColors(Color(0xFF1A1A1E), Color(0xFF252528), Color(0xFF6B8CFF), Color(0xFF323238), Color(0xFFE8E8EC)))
    AppearanceSkin.RhodesDay -> Triple("罗德岛·白昼", "终端风格的浅色界面", PreviewColors(Color(0xFFE7E9E8), Color(0xFFF4F5F2), Color(0xFFD96700), Color(0xFFE1E4E1), Color(0xFF1B2020)))
    AppearanceSkin.RhodesNight -> Triple("罗德岛·夜间", "终端风格的深色界面", PreviewColors(Color(0xFF15171C), Color(0xFF20242B), Color(0xFFFF7800), Color(0xFF292F38), Color(0xFFE9ECE8)))
}

/** 外观设置：选择皮肤，黑夜模式在同一风格的深浅两款间切换；选中即应用到整个界面并保存。 */
@Composable
fun AppearanceSettingsScreen(onBack: () -> Unit) {
    val settings: SettingsRepository = koinInject()
    // Read once per composition. The switch position and every radio selection below derive from
    // this value.
    val current = currentAppearanceSkin
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "外观设置", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The switch shows current.dark, and flipping it picks the matching skin within the
            // same style.
            SettingsSwitchCard("黑夜模式", "在当前风格的深色与浅色之间切换", current.dark) { dark ->
                val rhodes = current == AppearanceSkin.RhodesDay || current == AppearanceSkin.RhodesNight
                // Examples: RhodesDay with dark=true becomes RhodesNight, and Light with dark=true
                // becomes Dark. Turning dark off on Dark gives Light.
                val skin = when {
                    rhodes -> if (dark) AppearanceSkin.RhodesNight else AppearanceSkin.RhodesDay
                    else -> if (dark) AppearanceSkin.Dark else AppearanceSkin.Light
                }
                saveAppearanceSkin(settings, skin)
            }
            AppearanceSkin.entries.forEach { skin ->
                val (name, description, colors) = skin.presentation()
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card)
                        .selectable(selected = skin == current, role = Role.RadioButton) { saveAppearanceSkin(settings, skin) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick = null leaves handling to the row's selectable, so the row and the
                    // radio act as one control for clicks and accessibility.
                    RadioButton(selected = skin == current, onClick = null)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(name, color = TextPrimary, fontSize = 15.sp)
                        Text(description, color = TextSecondary, fontSize = 12.sp)
                    }
                    SkinPreview(colors)
                }
            }
        }
    }
}

/** 一块小小的界面缩影：背景上一张卡片，卡片里一条文字、一个输入框和一个强调色按钮。 */
@Composable
private fun SkinPreview(colors: PreviewColors) {
    // A 64×48 dp frame drawn in the background colour, with a 1 dp border in the input colour. The
    // 6 dp padding leaves a background margin around the inner card.
    Box(Modifier.size(64.dp, 48.dp).clip(RoundedCornerShape(8.dp)).background(colors.background).border(1.dp, colors.input, RoundedCornerShape(8.dp)).padding(6.dp)) {
        Column(Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)).background(colors.surface).padding(4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Three bars, top to bottom: a short line of text in the foreground colour, a
            // full-width input field, and a small button in the accent colour.
            Box(Modifier.width(30.dp).height(3.dp).background(colors.foreground))
            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(2.dp)).background(colors.input))
            Box(Modifier.width(16.dp).height(6.dp).clip(RoundedCornerShape(2.dp)).background(colors.accent))
        }
    }
}
