/*
 * Opens the sleep-mode screen for one operator, which it finds in the view model's operator list
 * by id or by name. A launched effect checks that this operator exists and that voice calls are
 * set up. If either check fails, it shows a toast and pops back. Otherwise it gets or creates a
 * chat session with that operator. The screen renders only once a session id has been stored.
 */
package com.obbevia.privatechat.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.voice.voiceCallSetupMessage
import com.obbevia.privatechat.ui.sleep.SleepModeScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

data object SleepRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()

        // Needed to check the voice setup before opening the sleep screen
        val settings: SettingsRepository = koinInject()
        val operators by viewModel.operators.collectAsState()
        // The lookup reruns only when the operator list changes. It yields the first match, or
        // null when the list is empty or nothing matches.
        val kaltsit = remember(operators) {
            operators.find { it.id == "kaltsit" || it.name == "凯尔希" }
        }
        val context = LocalContext.current
        // Stays null until the effect has a session, so nothing renders meanwhile.
        var sessionId by remember { mutableStateOf<String?>(null) }
        // Keyed on the match, so the effect restarts when it changes, e.g. from null to found once
        // operators load; an empty list with no match does nothing and waits.
        LaunchedEffect(kaltsit) {
            // 数据库已有角色但找不到你指定的人 → 直接关闭
            if (operators.isNotEmpty() && kaltsit == null) {
                Toast.makeText(context, "未找到凯尔希角色", Toast.LENGTH_SHORT).show()
                navigator.pop()
            } else if (kaltsit != null && voiceCallSetupMessage(settings, kaltsit.voiceName) != null) {
                Toast.makeText(context, voiceCallSetupMessage(settings, kaltsit.voiceName), Toast.LENGTH_LONG).show()
                navigator.pop()
            } else if (kaltsit != null) {
                // ========== 关键：创建或获取与凯尔希的会话 ==========
                // getOrCreateSession 是 suspend 函数，必须在协程中调用
                sessionId = viewModel.repository.getOrCreateSession(
                    operatorId = kaltsit.id,
                    operatorName = kaltsit.name,
                    avatarUri = kaltsit.avatarUri
                ).id
            }
        }

        // This repeats the effect's checks, so nothing shows on failure or before the session
        // exists; the delegated var cannot be smart-cast, hence the non-null assertion below.
        if (kaltsit != null && voiceCallSetupMessage(settings, kaltsit.voiceName) == null && sessionId != null) {
            SleepModeScreen(
                viewModel = viewModel,
                // ✅ 传入完整的 Operator 对象
                operator = kaltsit,
                // ✅ 传入真实的会话 ID
                sessionId = sessionId!!,
                onDismiss = { navigator.pop() }
            )
        }
    }
}
