package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.group.GroupEditScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Pushed route for the group editor. Carries the id of the group to edit;
 * back pops this route.
 */
data class EditGroup(val groupId: String) : Screen {
    @Composable
    override fun Content() {
        // Throws when this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        // Unlike EditOperator, this route passes groupId straight through and leaves only on back.
        GroupEditScreen(
            viewModel = viewModel,
            groupId = groupId,
            onBack = { navigator.pop() },
        )
    }
}
