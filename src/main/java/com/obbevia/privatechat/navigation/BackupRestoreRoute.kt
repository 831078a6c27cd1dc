/*
 * Voyager screen for the backup and restore UI; as a data object it carries no arguments, so every
 * push shows the same route.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.BackupRestoreScreen

/** Backup & restore screen route. */
data object BackupRestoreRoute : Screen {
    @Composable
    override fun Content() {
        // Needs an enclosing Navigator, otherwise composition throws.
        val navigator = LocalNavigator.currentOrThrow
        BackupRestoreScreen(onBack = { navigator.pop() })
    }
}
