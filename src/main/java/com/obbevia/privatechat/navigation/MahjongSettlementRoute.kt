/*
 * Shows the result of a finished mahjong hand and, on a final settlement, applies the game's
 * results once. A one-shot effect adds the user's net gain to their balance, updates each
 * operator's balance, records the settlement through the view model, prepends a history entry and
 * deletes the open save. A per-game settings flag keeps these steps from running twice. The route
 * then builds the next round, a fresh restart or a return to selection from the carried replay
 * parameters and the finished game state, saving any new game before replacing this screen with
 * it.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.game.mahjong.Engine
import com.obbevia.privatechat.game.mahjong.GameSerializer
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.GameStateCreateParams
import com.obbevia.privatechat.game.mahjong.MahjongHistoryEntry
import com.obbevia.privatechat.game.mahjong.MatchMode
import com.obbevia.privatechat.game.mahjong.SettlementResult
import com.obbevia.privatechat.game.mahjong.START_POINTS
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.mahjong.SettlementScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.deleteMahjongSave
import com.obbevia.privatechat.viewmodel.generateMahjongSettlementLine
import com.obbevia.privatechat.viewmodel.saveMahjongGame
import com.obbevia.privatechat.viewmodel.settleMahjongGame
import kotlinx.serialization.encodeToString
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

data class MahjongSettlementRoute(
    val result: SettlementResult,
    val replayData: GameStateCreateParams,
    val gameState: GameState
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        val settings = koinInject<SettingsRepository>()
        // A hand is final when the mode is QUICK or the last round has been reached; otherwise it
        // is an intermediate round.
        val isFinalSettlement = result.matchMode == MatchMode.QUICK ||
                result.currentRound >= result.maxRounds

        // Final settlement: applies balances, records history and clears the open game
        LaunchedEffect(Unit) {
            // The effect can start again when this screen re-enters composition, so the settled
            // flag below keeps balances and history from being applied twice.
            if (isFinalSettlement) {
                val gameId = result.gameId
                val settledKey = "mahjong_settled_$gameId"
                // A blank game id skips every settlement step, and the flag is never written.
                if (gameId.isNotBlank() && !settings.getBoolean(settledKey, false)) {
                    settings.addLmb(result.userNetGain)
                    // Update operators' LMB balances
                    result.rankings.forEach { rank ->
                        val op = viewModel.operators.value.find { o -> o.name == rank.name }
                        // Operators are matched by display name, and the user is skipped because
                        // their balance was already changed through addLmb. Balances cannot go
                        // negative: lmb 10 with a netGain of -30 becomes 0.
                        if (op != null && op.id != "user") {
                            viewModel.repository.operators.updateOperator(op.copy(lmb = (op.lmb + rank.netGain).coerceAtLeast(0)))
                        }
                    }
                    viewModel.settleMahjongGame(
                        result.participants, result.winnerName, result.loserName,
                        result.winType, result.summary, result.userNetGain, result.assistantName
                    )
                    
                    // Save to Mahjong history (limit to 100)
                    try {
                        // An empty stored history is treated as an empty JSON array so decoding
                        // does not fail on a first game.
                        val historyJson = settings.getMahjongHistoryJson().ifBlank { "[]" }
                        val historyList = json.decodeFromString<List<MahjongHistoryEntry>>(historyJson).toMutableList()
                        // If the human is not found in the rankings, rank 4 and START_POINTS are
                        // recorded instead.
                        val human = gameState.humanPlayer()
                        val newEntry = MahjongHistoryEntry(
                            timestamp = System.currentTimeMillis(),
                            opponents = gameState.players.filter { !it.isHuman }.map { it.name },
                            humanRank = result.rankings.find { it.name == human?.name }?.rank ?: 4,
                            humanNetGain = result.userNetGain,
                            humanFinalPoints = result.rankings.find { it.name == human?.name }?.finalPoints ?: START_POINTS,
                            winType = result.winType,
                            winnerName = result.winnerName
                        )
                        // Newest entries go first, so take(100) drops the oldest: 100 stored
                        // entries plus one new keeps the new one and the 99 most recent.
                        historyList.add(0, newEntry) // Put at top
                        
                        // Limit to 100 entries
                        val limitedList = historyList.take(100)
                        settings.setMahjongHistoryJson(json.encodeToString(limitedList))
                    } catch (e: Exception) {
                        // Handle JSON error silently
                    }

                    // Delete open game and mark settled
                    viewModel.deleteMahjongSave()
                    // The flag is written only after balances, history and save deletion, and a
                    // history failure does not stop it from being written.
                    settings.putBoolean(settledKey, true)
                }
            }
        }

        val operatorAvatars = viewModel.operators.value.associate { it.id to it.avatarUri }
        val profile = viewModel.userProfile
        // The "user" entry is added last, so it replaces any operator avatar stored under that id.
        val finalAvatars = operatorAvatars + ("user" to profile.avatarUri)

        // This is the exact negation of isFinalSettlement, so a next-round handler exists only
        // when the hand is not final.
        val nextRoundHandler = if (result.matchMode != MatchMode.QUICK && result.currentRound < result.maxRounds) {
            {
                // Play mode: carry cumulative points forward
                val nextRound = result.currentRound + 1
                val dealer = gameState.players.getOrNull(gameState.dealerIdx)
                val dealerWon = !result.winnerName.isNullOrBlank() && dealer?.name == result.winnerName
                val isDealerTenpaiDraw = result.winnerName.isNullOrBlank() && dealer?.let { d -> Engine.isTenpaiState(d.hand, d.melds) } ?: false
                // The dealer keeps the seat after a dealer win or a drawn hand in which the dealer
                // is tenpai; otherwise the seat rotates. For example, dealerIdx 3 with 4 players
                // becomes 0.
                val nextDealerIdx = if (dealerWon || isDealerTenpaiDraw) gameState.dealerIdx
                                    else (gameState.dealerIdx + 1) % gameState.players.size
                val cumulativePoints = result.cumulativePoints
                val newGame = GameState.create(
                    replayData.opIds, replayData.opNames, replayData.styles,
                    replayData.userId, replayData.userName, replayData.assistantId,
                    replayData.matchMode
                )
                newGame.round = nextRound
                newGame.dealerIdx = nextDealerIdx
                newGame.currentTurn = nextDealerIdx

                // Increment honba on a draw or a dealer win
                newGame.honba = if (dealerWon || isDealerTenpaiDraw || result.winnerName.isBlank()) gameState.honba + 1 else 0
                newGame.riichiSticks = 0
                // Points are matched by player name, and players without a cumulative entry keep
                // the starting points that create assigned.
                newGame.players.forEach { p -> val acc = cumulativePoints[p.name]; if (acc != null) p.points = acc }
                // The new round is saved before navigating, so it replaces the deleted or previous
                // save as the open game.
                viewModel.saveMahjongGame(GameSerializer.serialize(newGame), newGame.matchMode.name)
                navigator.replace(MahjongGameRoute(newGame, replayData))
            }
        } else null

        // onRestart starts over from the replay parameters with the defaults from create, so
        // round, dealer and points are not carried over.
        SettlementScreen(
            result = result,
            onReturnToSelect = {
                // Return to the Mahjong selection screen
                navigator.replace(MahjongSelectRoute)
            },
            onRestart = {
                val newGame = GameState.create(
                    replayData.opIds, replayData.opNames, replayData.styles,
                    replayData.userId, replayData.userName, replayData.assistantId,
                    replayData.matchMode
                )
                viewModel.saveMahjongGame(GameSerializer.serialize(newGame), newGame.matchMode.name)
                navigator.replace(MahjongGameRoute(newGame, replayData))
            },
            // onNextRound is null for a final settlement
            onNextRound = nextRoundHandler,
            avatars = finalAvatars,
            players = gameState.players,
            isFinalSettlement = isFinalSettlement,
            onLineGenerated = { player, name, isWinner, isDraw, rank, netGain, summary, fallback, callback ->
                viewModel.generateMahjongSettlementLine(player, name, isWinner, isDraw, rank, netGain, summary, fallback, callback)
            }
        )
    }
}
