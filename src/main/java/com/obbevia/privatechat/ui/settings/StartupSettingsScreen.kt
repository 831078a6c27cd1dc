/*
 * Composable settings screen that lists every StartupMode entry as a radio choice and offers a
 * startup-sound switch. Each change is written straight to StartupPreferences and also mirrored in
 * local Compose state so the screen redraws. A preview button raises a flag that overlays
 * TerminalStartup on the settings inside the same Box, and TerminalStartup's callback clears that
 * flag. The settings and the preview share only the current sound value.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.ui.startup.TerminalStartup
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 开屏设置：选择开屏方式、可选开屏提示音，可重播预览。 */
@Composable
fun StartupSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps a single StartupPreferences instance across recompositions instead of
    // building a new one on every redraw.
    val prefs = remember { StartupPreferences(ctx) }
    // mode and sound are read from prefs only once, when the state is created. The click handlers
    // then update the local state and prefs together, so any new write path must also change both.
    var mode by remember { mutableStateOf(prefs.mode) }
    var sound by remember { mutableStateOf(prefs.sound) }
    // rememberSaveable keeps the preview flag through configuration changes such as rotation, so
    // an open preview is shown again afterwards.
    var preview by rememberSaveable { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(BG)) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            GradientHeader(title = "开屏设置", onBack = onBack)
            Column(Modifier.padding(16.dp).navigationBarsPadding()) {
                Text("开屏展示方式", color = TextPrimary, fontSize = 16.sp)
                Column(Modifier.fillMaxWidth().selectableGroup()) {
                    StartupMode.entries.forEach { item ->
                        val selected = mode == item
                        // The whole row is the click target with a radio role, so tapping the text
                        // also selects. The RadioButton's null onClick avoids a second, competing
                        // target, and selectableGroup lets accessibility services treat the rows
                        // as one group.
                        Row(Modifier.fillMaxWidth().selectable(
                            selected = selected, role = Role.RadioButton,
                            onClick = { mode = item; prefs.mode = item }
                        ).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selected, onClick = null)
                            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(item.title, color = TextPrimary, fontSize = 14.sp)
                                Text(item.description, color = TextSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                SettingsSwitchCard(
                    "开屏提示音",
                    "默认静音。开启后播放轻微电子接入音，音量跟随媒体音量。",
                    sound
                ) { sound = it; prefs.sound = it }
                Spacer(Modifier.height(16.dp))
                Button(onClick = { preview = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("立即预览", fontSize = 14.sp)
                }
                Spacer(Modifier.height(14.dp))
                Text("轻触或长按指纹后松开，即可启动约3秒演出；滑出感应区可取消。通知直达聊天时跳过开屏，后台返回不重复。重播不改变每日记录。",
                    color = TextSecondary, fontSize = 12.sp)
            }
        }
        // Declared last in the Box, so it is drawn above the settings column. The trailing lambda
        // resets preview to false when TerminalStartup invokes it, which removes the overlay.
        if (preview) TerminalStartup(sound = sound) { preview = false }
    }
}
