/*
 * Voyager screen that renders DataManagementScreen with a Koin-resolved MainViewModel. Its back
 * callback pops the navigator stack, and its other callback pushes BackupRestoreRoute on top of
 * this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.DataManagementScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

// ─────────────────────────────────────────────────────
// Data Management Route (backup/restore)
// ─────────────────────────────────────────────────────

data object DataManagementRoute : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if no Navigator is provided above this screen, so the route has to
        // be shown inside one.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        DataManagementScreen(
            viewModel = viewModel,
            onNavigateBack = { navigator.pop() },
            onNavigateToBackupRestore = { navigator.push(BackupRestoreRoute) },
        )
    }
}
