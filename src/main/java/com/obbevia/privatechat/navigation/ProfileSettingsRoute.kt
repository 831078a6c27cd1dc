/*
 * Hosts the profile settings screen, giving it the shared MainViewModel and a back action that
 * pops the navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.profile.ProfileSettingsScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * A data object: one instance with no arguments, so every push of this route is equal.
 */
data object ProfileSettingsRoute : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        ProfileSettingsScreen(
            viewModel = viewModel,
            onBack = { navigator.pop() },
        )
    }
}
