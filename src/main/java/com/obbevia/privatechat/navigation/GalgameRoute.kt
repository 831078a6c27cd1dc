/*
 * Shows the full-screen galgame view as a Voyager screen, passing it the Android context and the
 * shared utilities held by the Koin-provided MainViewModel, and pops this screen when the view
 * asks to go back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.galgame_full.GalgameFullScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

data object GalgameRoute : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val context = LocalContext.current
        val mainViewModel: MainViewModel = koinViewModel()
        val sharedUtils = mainViewModel.sharedUtils

        GalgameFullScreen(
            context = context,
            sharedUtils = sharedUtils,
            onBack = { navigator.pop() }
        )
    }
}
