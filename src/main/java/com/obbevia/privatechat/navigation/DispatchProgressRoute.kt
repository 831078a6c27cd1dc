/*
 * Voyager screen for following one dispatch. The id it is built with is handed to
 * DispatchProgressScreen along with a Koin-resolved MainViewModel, and back pops the navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.dispatch.DispatchProgressScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

// ─────────────────────────────────────────────────────
// Dispatch Progress Route
// ─────────────────────────────────────────────────────

data class DispatchProgressRoute(val id: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // As a data class, two routes with the same id are equal, while different ids give
        // distinct screens.
        DispatchProgressScreen(viewModel = viewModel, dispatchId = id, onNavigateBack = { navigator.pop() })
    }
}
