/*
 * Voyager screen that shows DispatchHistoryScreen with a Koin-resolved MainViewModel and a back
 * callback that pops the navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.dispatch.DispatchHistoryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

// ─────────────────────────────────────────────────────
// Dispatch History Route
// ─────────────────────────────────────────────────────

data object DispatchHistoryRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // This route is a data object and carries no arguments, so the history screen gets
        // everything it shows from the view model.
        DispatchHistoryScreen(viewModel = viewModel, onNavigateBack = { navigator.pop() })
    }
}
