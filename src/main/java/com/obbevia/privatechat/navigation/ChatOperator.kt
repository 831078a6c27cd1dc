/*
 * Opens a private chat with one operator, found by id in the main view model's operator list. Once
 * that operator resolves, a launched effect calls selectOperatorSync on the chat view model. It
 * then checks that the main view model's current session belongs to that operator. ChatScreen is
 * shown only after that check passes, and until then a centred text reports loading, a missing
 * operator, a failure or progress. Missing operators, mismatched sessions and exceptions are
 * written to DebugLogger as diagnostics.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.chat.ChatScreen
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.selectOperatorSync
import org.koin.compose.viewmodel.koinViewModel

/** 呈现角色私聊会话页。 */
data class ChatOperator(val operatorId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mainViewModel: MainViewModel = koinViewModel()
        val operators by mainViewModel.operators.collectAsState()
        // Recomputed when the list or the id changes; null while the list is empty or when no
        // entry has this id.
        val operator = remember(operators, operatorId) {
            operators.find { it.id == operatorId }
        }
        var sessionReady by remember { mutableStateOf(false) }
        var openFailed by remember { mutableStateOf(false) }

        // Keyed on operator?.id rather than the object, so an operator whose fields change but
        // whose id stays the same does not reopen the session, while a change from null to found
        // reruns the effect.
        LaunchedEffect(operatorId, operator?.id) {
            val resolved = operator
            if (resolved == null) {
                // An empty list means operators are still loading, so only a non-empty list
                // without a match is logged, with at most 8 loaded ids.
                if (operators.isNotEmpty()) {
                    DebugLogger.diagnostic(
                        "PrivateChat/OperatorMissing",
                        "operatorId=$operatorId, operatorCount=${operators.size}, loadedIds=${operators.take(8).joinToString(",") { it.id }}"
                    )
                }
                return@LaunchedEffect
            }

            // Both flags are cleared before each attempt so the result of an earlier attempt never
            // stands for this one.
            sessionReady = false
            openFailed = false
            try {
                mainViewModel.chatViewModel.selectOperatorSync(resolved)
                val session = mainViewModel.currentSession.value
                // The session read after selectOperatorSync returns must name this operator; a
                // session for another operator, or none, counts as failure rather than showing the
                // wrong chat.
                sessionReady = session?.operatorId == resolved.id
                openFailed = !sessionReady
                if (!sessionReady) {
                    DebugLogger.diagnostic(
                        "PrivateChat/SessionNotSelected",
                        "operatorId=$operatorId, currentSession=${session?.id ?: "none"}, currentOperator=${session?.operatorId ?: "none"}"
                    )
                }
            } catch (e: Exception) {
                openFailed = true
                DebugLogger.diagnostic(
                    "PrivateChat/OpenFailed",
                    "operatorId=$operatorId, operatorCount=${operators.size}, error=${e.javaClass.simpleName}:${e.message?.take(120)}"
                )
            }
        }

        if (sessionReady && operator != null) {
            ChatScreen(
                viewModel = mainViewModel,
                onBack = { navigator.pop() },
                op = operator,
                onEditOperator = {
                    navigator.push(EditOperator(operator.id))
                },
                onDetailRoute = {
                    navigator.push(OperatorDetailRoute(operator.id))
                },
                onHistory = { navigator.push(ChatHistoryRoute(operator.id)) },
                onArchive = { navigator.push(ChatArchiveRoute(operator.id)) },
                onVoiceCall = { navigator.push(VoiceCallRoute(operator.id)) }
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    when {
                        operators.isEmpty() -> "正在加载角色..."
                        operator == null -> "角色不存在或已删除"
                        openFailed -> "私聊会话加载失败，请返回后重试"
                        else -> "正在打开私聊..."
                    }
                )
            }
        }
    }
}
