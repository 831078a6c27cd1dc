/*
 * Shows a chat archive for the operator whose id matches operatorId, once that operator's session
 * is active. The operator is looked up in MainViewModel's operators flow, and an effect then
 * selects it on the chat view model. Afterwards the effect checks that the current session belongs
 * to that operator. Two local flags, archiveReady and failed, drive whether the archive, a failure
 * message or a loading message is shown.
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
import com.obbevia.privatechat.ui.chat.ChatArchiveScreen
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.selectOperatorSync
import kotlinx.coroutines.CancellationException
import org.koin.compose.viewmodel.koinViewModel

/**
 * 历史聊天记录页：按 [operatorId] 找到操作人，切换到其会话后再展示归档内容。
 */
data class ChatArchiveRoute(val operatorId: String) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mainViewModel = koinViewModel<MainViewModel>()
        val operators by mainViewModel.operators.collectAsState()
        // Recomputed when the operators list or operatorId changes, and null until a matching
        // operator appears, so the loading text is shown meanwhile.
        val currentOperator = remember(operators, operatorId) {
            operators.find { it.id == operatorId }
        }
        var archiveReady by remember { mutableStateOf(false) }
        var failed by remember { mutableStateOf(false) }

        // Restarts whenever currentOperator changes, clearing both flags first so an earlier
        // result is not shown for the new operator.
        LaunchedEffect(currentOperator) {
            if (currentOperator != null) {
                archiveReady = false
                failed = false
                try {
                    mainViewModel.chatViewModel.selectOperatorSync(currentOperator)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // If selection fails, archiveReady stays false and the failure is shown.
                    DebugLogger.log("Navigation/ChatArchiveFailed", "operator=${currentOperator.id} ${e.message}")
                    failed = true
                    return@LaunchedEffect
                }
                // 只有当前会话确实属于该操作人时才展示归档
                try {
                    // If the session belongs to another operator, archiveReady stays false while
                    // failed stays false, so the loading text remains.
                    archiveReady = mainViewModel.currentSession.value?.operatorId == currentOperator.id
                } catch (_: Exception) {
                }
            }
        }

        if (archiveReady && currentOperator != null) {
            ChatArchiveScreen(
                viewModel = mainViewModel,
                currentOperator = currentOperator,
                onBack = { navigator.pop() },
            )
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The loading text also covers a null operator and a selection still in progress.
                Text(if (failed) "恢复聊天失败" else "正在恢复聊天…")
            }
        }
    }
}
