/*
 * Voyager screen that shows the dispatch UI with a Koin-provided MainViewModel and turns its
 * callbacks into navigator pushes and pops.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.dispatch.DispatchScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Dispatch screen. Back pops this route; a started dispatch opens its
 * [DispatchProgressRoute], and the history action opens [DispatchHistoryRoute].
 */
object DispatchRoute : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails unless this route is rendered inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        // Each started dispatch's id is carried by its own DispatchProgressRoute entry on the
        // stack.
        DispatchScreen(
            viewModel = viewModel,
            onBack = { navigator.pop() },
            onProgress = { id -> navigator.push(DispatchProgressRoute(id)) },
            onHistory = { navigator.push(DispatchHistoryRoute) },
        )
    }
}
