/*
 * Voyager screen that shows the operator ranking with a MainViewModel taken from Koin. Back pops
 * this screen. Choosing an operator by name looks up its id through the view model and opens a
 * chat route for it.
 */
package com.obbevia.privatechat.navigation

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.ranking.RankingScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

/** Route for the operator ranking screen. */
data object RankingRoute : Screen {

    @androidx.compose.runtime.Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()

        RankingScreen(
            viewModel          = viewModel,
            onBack             = { navigator.pop() },
            onNavigateToChatOperator = { operatorName ->
                val operator = viewModel.findOperatorByName(operatorName)
                if (operator != null) {
                    // Runs only when a lookup by that name finds an operator, so an unknown name
                    // does nothing. Pushing keeps the ranking on the stack beneath the chat, so
                    // backing out of the chat returns here.
                    navigator.push(ChatOperator(operator.id))
                }
            },
        )
    }
}
