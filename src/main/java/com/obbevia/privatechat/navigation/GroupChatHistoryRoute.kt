/*
 * Shows one group's chat history as a Voyager screen. The group's id and name travel inside the
 * route, and Content passes them, with the Koin-provided MainViewModel, to GroupChatHistoryScreen,
 * popping the stack on back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.group.GroupChatHistoryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * As a data class, two routes with the same groupId and groupName compare equal.
 */
data class GroupChatHistoryRoute(
    val groupId: String,
    val groupName: String
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mainViewModel: MainViewModel = koinViewModel()

        GroupChatHistoryScreen(
            viewModel = mainViewModel,
            groupName = groupName,
            groupId = groupId,
            onBack = { navigator.pop() }
        )
    }
}
