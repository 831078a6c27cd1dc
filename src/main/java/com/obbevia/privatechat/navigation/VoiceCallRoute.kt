/*
 * Opens a voice call with one operator. The route finds the operator in the view model's list. A
 * single effect keyed on that operator either closes the screen with a toast, when the loaded list
 * lacks the operator or voiceCallSetupMessage reports missing setup, or gets or creates the chat
 * session. VoiceCallScreen is drawn only once both the operator and the session id exist.
 */
package com.obbevia.privatechat.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.voice.voiceCallSetupMessage
import com.obbevia.privatechat.ui.call.VoiceCallScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** 与干员语音通话；语音识别、语音合成或角色音色没有配好时提示原因并返回。 */
data class VoiceCallRoute(val operatorId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        val settings: SettingsRepository = koinInject()
        val operators by viewModel.operators.collectAsState()
        // Recomputed when the list or the id changes; null both before the list loads and when the
        // id is not in it.
        val operator = remember(operators, operatorId) { operators.find { it.id == operatorId } }
        val context = LocalContext.current
        var sessionId by remember { mutableStateOf<String?>(null) }

        // An empty list is still loading, so only a loaded list without the operator closes the route.
        LaunchedEffect(operator) {
            // Null when there is no operator yet or when the settings and voice name need no
            // warning; any non-null text closes the call.
            val setupMessage = operator?.let { voiceCallSetupMessage(settings, it.voiceName) }
            if (operators.isNotEmpty() && operator == null) {
                Toast.makeText(context, "角色不存在或已删除", Toast.LENGTH_SHORT).show()
                navigator.pop()
            } else if (setupMessage != null) {
                Toast.makeText(context, setupMessage, Toast.LENGTH_LONG).show()
                navigator.pop()
            } else if (operator != null) {
                // The call reuses the operator's chat session, and this is the only branch that
                // sets a session id.
                sessionId = viewModel.repository.getOrCreateSession(operator.id, operator.name, operator.avatarUri).id
            }
        }

        val id = sessionId
        // Until the effect has set the session id, the route draws nothing.
        if (operator != null && id != null) {
            VoiceCallScreen(viewModel = viewModel, operator = operator, sessionId = id, onHangUp = { navigator.pop() })
        }
    }
}
