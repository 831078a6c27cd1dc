/*
 * Hosts a mahjong match by gathering display data from MainViewModel, passing the game state to
 * GameScreen, and routing the screen's callbacks to the view model or the navigator. Each state
 * change GameScreen reports is serialized and saved under its match mode, and table talk requests
 * go to the view model unchanged. When the match ends, this route is replaced by the settlement
 * route, which carries the result, the replay data and the starting state.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.game.mahjong.GameSerializer
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.GameStateCreateParams
import com.obbevia.privatechat.ui.mahjong.GameScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.generateMahjongTableTalk
import com.obbevia.privatechat.viewmodel.saveMahjongGame
import org.koin.compose.viewmodel.koinViewModel

/**
 * 麻将对局路由。
 * 输入：gameState + replayData；输出：GameScreen 接管交互直到收官，替换为 MahjongSettlementRoute。
 */
data class MahjongGameRoute(
    val gameState: GameState,
    val replayData: GameStateCreateParams
) : Screen {

    @Composable
    override fun Content() {
        // Throws if this screen is composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()

        val operators = viewModel.operators.value
        val assistantId = gameState.assistantOpId
        // If no operator has the assistant id, the name and avatar fall back to empty strings.
        val assistantName = operators.find { it.id == assistantId }?.name ?: ""
        val assistantAvatarUri = operators.find { it.id == assistantId }?.avatarUri ?: ""
        val userProfile = viewModel.userProfile
        // The "user" pair is added last, so it overrides any operator whose id is also "user".
        val avatarMap = operators.associate { it.id to it.avatarUri } + ("user" to userProfile.avatarUri)

        // Ending the match uses replace rather than push, so the finished game is not left on the
        // back stack beneath the settlement screen.
        GameScreen(
            onBack = { navigator.pop() },
            onAnalyze = { result ->
                navigator.replace(
                    MahjongSettlementRoute(
                        result,
                        replayData,
                        gameState
                    )
                )
            },
            assistantName = assistantName,
            assistantAvatarUri = assistantAvatarUri,
            avatarMap = avatarMap,
            gameState = gameState,
            onGameStateChange = { updatedState ->
                val gameData = GameSerializer.serialize(updatedState)
                viewModel.saveMahjongGame(gameData, updatedState.matchMode.name)
            },
            getAITableTalk = { player, event, tile, roundLabel, wallLeft,
                               shanten, fallback, participants, recentChat, callback ->
                viewModel.generateMahjongTableTalk(
                    player, event, tile, roundLabel, wallLeft, shanten,
                    fallback, participants, recentChat, callback
                )
            }
        )
    }
}
