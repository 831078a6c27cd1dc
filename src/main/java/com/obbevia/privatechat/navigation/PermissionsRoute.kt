/*
 * Shows the permissions settings screen as a navigation destination, handing it the main view
 * model and a back action that pops this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.PermissionsScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

data object PermissionsRoute : Screen {
    @Composable
    override fun Content() {
        // Throws unless this screen is shown inside a navigator.
        val navigator = LocalNavigator.currentOrThrow
        val vm = koinViewModel<MainViewModel>()
        PermissionsScreen(
            viewModel = vm,
            onBack    = { navigator.pop() },
        )
    }
}
