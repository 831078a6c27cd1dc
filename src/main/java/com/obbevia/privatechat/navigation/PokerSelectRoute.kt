/*
 * Shows the opponent picker for one poker mode and turns a confirmed selection into a
 * PokerGameRoute. The operators list comes from the shared MainViewModel and is passed to the
 * picker.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.gameroom.PokerMode
import com.obbevia.privatechat.ui.gameroom.PokerOpponent
import com.obbevia.privatechat.ui.gameroom.PokerSelectScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

data class PokerSelectRoute(val mode: PokerMode) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // collectAsState recomposes the picker each time the operators state emits a new list.
        val operators by viewModel.operators.collectAsState()

        PokerSelectScreen(
            mode = mode,
            onBack = { navigator.pop() },
            onStartGame = { selected: List<PokerOpponent> ->
                navigator.push(PokerGameRoute(mode, selected))
            },
            operators = operators
        )
    }
}
