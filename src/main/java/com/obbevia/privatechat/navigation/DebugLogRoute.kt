/*
 * Voyager screen that shows DebugLogScreen and gives it only a back action, which pops this screen
 * off the navigator stack.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.DebugLogScreen

// ─────────────────────────────────────────────────────
// Debug Log Route
// ─────────────────────────────────────────────────────

data object DebugLogRoute : Screen {
    @Composable
    override fun Content() {
        // The navigator is read inside Content, so the lambda pops the navigator that hosts this
        // screen.
        val navigator = LocalNavigator.currentOrThrow
        DebugLogScreen(
            onNavigateBack = { navigator.pop() },
        )
    }
}
