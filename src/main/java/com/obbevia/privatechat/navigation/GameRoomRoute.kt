/*
 * Shows the game room as a Voyager screen, turning each of its callbacks into a push or a pop, so
 * the room screen holds no navigation logic itself.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

data object GameRoomRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        com.obbevia.privatechat.ui.gameroom.GameRoomScreen(
            onBack = { navigator.pop() },
            onNavigateToMahjong = { navigator.push(MahjongSelectRoute) },
            onNavigateToDoudizhu = { navigator.push(PokerSelectRoute(mode = com.obbevia.privatechat.ui.gameroom.PokerMode.LANDLORD)) },
            onNavigateToRunFast = { navigator.push(PokerSelectRoute(mode = com.obbevia.privatechat.ui.gameroom.PokerMode.RUN_FAST)) }
        )
    }
}
