/*
 * Shows the detail view of one group and wires its callbacks to the Voyager navigator and a
 * MainViewModel obtained from Koin. Each callback is remembered, so it is rebuilt only when its
 * keys change. Back pops this screen, edit pushes EditGroup, and history pushes
 * GroupChatHistoryRoute with this route's name.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.group.GroupDetailScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

// Маршруты — Voyager Screen-объекты. Навигация: navigator.push(...) / navigator.pop().

data class GroupChatRoute(val name: String, val groupId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        val onEdit = remember(navigator) { { id: String -> navigator.push(EditGroup(id)) } }
        // The current group is cleared before the name lookup. If no operator matches the name,
        // nothing is pushed, but the group stays cleared.
        val onOperatorClick: (String) -> Unit = remember(viewModel, navigator) {
            { operatorName: String ->
                viewModel.clearCurrentGroup()
                viewModel.findOperatorByName(operatorName)?.let { navigator.push(ChatOperator(it.id)) }
            }
        }
        // Keyed on this route as well, so a route with a different name or groupId gets a new
        // lambda that carries the current name.
        val onHistoryClick = remember(navigator, this) {
            { groupId: String -> navigator.push(GroupChatHistoryRoute(groupId, name)) }
        }
        GroupDetailScreen(
            viewModel = viewModel,
            name = name,
            onBack = onBack,
            onEdit = onEdit,
            groupId = groupId,
            onOperatorClick = onOperatorClick,
            onHistoryClick = onHistoryClick
        )
    }
}
