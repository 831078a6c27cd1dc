/*
 * Edits the proactive chat and dynamic-content permissions. Every switch writes its setting as
 * soon as it changes. The two global switches keep their own Compose state, which is set together
 * with the setting and read from settings only when first remembered. The operator rows come from
 * the view model's operators state, and each row keeps its own remembered permission state keyed
 * by operator id.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel

/**
 * 干员权限：主动聊天的两个总开关、每天发动态的干员数，以及每位干员的动态权限（发朋友圈、评论、主动私聊）。
 * 每次切换立即写入设置，后台的每日内容与主动消息按它们挑选干员。
 */
@Composable
fun PermissionsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val settings = viewModel.settings
    val operators by viewModel.operators.collectAsState()
    // Read only once, so a change made elsewhere while this screen is open is not shown.
    var idle by remember { mutableStateOf(settings.idleProactiveChatEnabled) }
    var all by remember { mutableStateOf(settings.proactivePermissionAll) }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "干员权限", onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                SettingsSwitchCard("空闲时主动聊天", "你一段时间没说话时，干员会主动发来私聊", idle) {
                    idle = it
                    // The local state drives the switch, and the setting holds the stored value.
                    // Both are set on each toggle.
                    settings.idleProactiveChatEnabled = it
                }
            }
            item {
                SettingsSwitchCard("允许全员主动消息", "主动私聊的总开关；关闭后任何干员都不会主动找你", all) {
                    all = it
                    settings.proactivePermissionAll = it
                }
            }
            item {
                // Passes a range of 0..10 for the daily moment target.
                RoundsCard(settings, "daily_moment_target", settings.dailyMomentTarget, 0..10, "每日动态数", "每天有这么多位干员各发一条朋友圈", "条")
            }
            item { Text("动态权限：开启的干员会发朋友圈、评论，并可主动私聊", color = TextSecondary, fontSize = 12.sp) }
            // Builds one row per operator. The key lambda uses the operator's id as its input.
            items(
                count = operators.size,
                key = OperatorPermItemKey({ (it as Operator).id }, operators),
                contentType = OperatorPermItemContentType(OperatorPermItemDefaultContentType, operators)
            ) { index ->
                val op = operators[index]
                // Keyed on op.id, so a row's state follows its operator if the list changes. The
                // initial value is read from settings.
                val allowDyn = remember(op.id) { mutableStateOf(settings.getOperatorDynPermission(op.id)) }
                // A blank title falls back to the generic subtitle.
                SettingsSwitchCard(op.name, op.title.ifBlank { "动态与主动消息" }, allowDyn.value, OperatorDynPermissionListener(settings, op, allowDyn))
            }
        }
    }
}
