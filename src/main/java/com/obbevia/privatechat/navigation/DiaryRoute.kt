/*
 * Voyager screen for DiaryScreen that resolves MainViewModel through Koin and passes it in. The
 * screen's back action is mapped to popping the current navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.diary.DiaryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

// ─────────────────────────────────────────────────────
// Diary Route
// ─────────────────────────────────────────────────────

data object DiaryRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The view model's lifetime follows the ViewModelStoreOwner in scope when koinViewModel
        // runs, not this object.
        val viewModel: MainViewModel = koinViewModel()
        DiaryScreen(
            viewModel = viewModel,
            onNavigateBack = { navigator.pop() },
        )
    }
}
