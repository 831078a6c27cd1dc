/*
 * Shows the impressions screen and turns a tapped operator name into a chat. The name is looked up
 * through MainViewModel and, when an operator is found, a ChatOperator route with that operator's
 * id is pushed.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.impressions.ImpressionsScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

// Маршруты — Voyager Screen-объекты. Навигация: navigator.push(...) / navigator.pop().

data object ImpressionsRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        // An unknown name is silently ignored, because the push runs only inside let on a non-null
        // lookup result.
        val onOpen: (String) -> Unit = remember(viewModel, navigator) {
            { name: String -> viewModel.findOperatorByName(name)?.let { navigator.push(ChatOperator(it.id)) } }
        }
        ImpressionsScreen(viewModel = viewModel, onBack = onBack, onOpen = onOpen)
    }
}
