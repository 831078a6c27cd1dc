/*
 * Shows GlobalMemoryScreen as a Voyager screen bound to the Koin-provided MainViewModel, and pops
 * the stack when it asks to leave.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.memory.GlobalMemoryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

data object GlobalMemoryRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The view model comes from Koin rather than being built here.
        val mainViewModel: MainViewModel = koinViewModel()

        GlobalMemoryScreen(
            viewModel = mainViewModel,
            onNavigateBack = { navigator.pop() }
        )
    }
}
