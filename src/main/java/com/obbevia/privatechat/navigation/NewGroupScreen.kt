/*
 * Wraps GroupEditScreen as a Voyager screen for making a new group, giving it the Koin
 * MainViewModel and popping on back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.group.GroupEditScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * 獨立新建群組頁面
 */
data object NewGroupScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is present, so this screen must be shown inside
        // one.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        GroupEditScreen(
            viewModel = viewModel,
            onBack = { navigator.pop() },
        )
    }
}
