/*
 * Opens the chat history for one operator. It waits until the operator list contains operatorId,
 * then selects that operator's conversation through selectOperatorSync. ChatHistoryScreen appears
 * only once the current session belongs to that operator; until then a loading text is shown.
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
import com.obbevia.privatechat.ui.chat.ChatHistoryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.selectOperatorSync
import org.koin.compose.viewmodel.koinViewModel

/**
 * 聊天记录页：按 [operatorId] 找到干员并选中其会话（聊天页离开时清掉了选择），再按日期或关键词查找；
 * 确认跳转后回到聊天页并定位到那条消息。
 */
data class ChatHistoryRoute(val operatorId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mainViewModel = koinViewModel<MainViewModel>()
        val operators by mainViewModel.operators.collectAsState()
        // Recomputed whenever the operators flow emits, and stays null until the id appears in the
        // list.
        val operator = remember(operators, operatorId) { operators.find { it.id == operatorId } }
        var ready by remember { mutableStateOf(false) }

        // Keyed on the id, so a new operators list holding the same operator does not trigger a
        // second selection.
        LaunchedEffect(operator?.id) {
            val resolved = operator ?: return@LaunchedEffect
            // Both a thrown selection and a session belonging to some other operator leave ready
            // false, so the loading text stays on screen.
            ready = runCatching { mainViewModel.chatViewModel.selectOperatorSync(resolved) }.isSuccess &&
                mainViewModel.currentSession.value?.operatorId == resolved.id
        }

        if (ready && operator != null) {
            ChatHistoryScreen(viewModel = mainViewModel, operatorName = operator.name, onBack = { navigator.pop() })
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("正在打开聊天记录…") }
        }
    }
}
