/*
 * Shows the mahjong lobby and turns its choices into a game. On entry a coroutine loads the stored
 * save, and the lobby offers it for resuming only when it decodes, passes isValidMahjongGame and
 * is not finished. Past results come from a JSON string in SettingsRepository. Starting builds
 * GameStateCreateParams from the picked opponents, creates a GameState, saves its serialized form
 * and pushes MahjongGameRoute. Resuming rebuilds the params from the save itself through
 * toReplayDataOrNull.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.game.mahjong.GameSerializer
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.GameStateCreateParams
import com.obbevia.privatechat.game.mahjong.MahjongHistoryEntry
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.mahjong.MahjongSelectScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.loadMahjongSave
import com.obbevia.privatechat.viewmodel.saveMahjongGame
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Shared across this package; fields in stored JSON that the target class does not declare are
 * skipped instead of failing the decode.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * 麻将大厅：选三位干员做对手、一位参谋和对局长度后开局；有可续的存档时可以接着打。
 */
data object MahjongSelectRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        val settings = koinInject<SettingsRepository>()
        val operators by viewModel.operators.collectAsState()
        // Stays null, so no resume is offered, while the load is pending and when the save cannot
        // be decoded, is invalid or is already finished.
        var saved by remember { mutableStateOf<GameState?>(null) }
        LaunchedEffect(Unit) {
            viewModel.mahjongViewModel.loadMahjongSave { save ->
                saved = runCatching { GameSerializer.deserialize(save.saveJson) }.getOrNull()?.takeIf { it.isValidMahjongGame() && !it.finished }
            }
        }
        // Read once while the screen stays composed; a blank setting is treated as an empty array,
        // and any decode failure yields an empty list rather than an error.
        val history = remember {
            runCatching { json.decodeFromString<List<MahjongHistoryEntry>>(settings.getMahjongHistoryJson().ifBlank { "[]" }) }.getOrDefault(emptyList())
        }
        // On start, the human seat always gets the op id "user" and the profile nickname, and the
        // game is saved before the route is pushed; on resume, a save without replay data does
        // nothing.
        MahjongSelectScreen(
            operators = operators,
            savedGame = saved,
            history = history,
            onBack = { navigator.pop() },
            onStart = { opponents, assistant, mode ->
                val params = GameStateCreateParams(
                    opIds = opponents.map { it.id },
                    botNames = opponents.map { it.name },
                    botModes = opponents.map { Triple(it.attack, it.defense, it.meldPref) },
                    playerOpId = "user",
                    playerName = viewModel.userProfile.nickname,
                    assistantOpId = assistant.id,
                    matchMode = mode,
                )
                val game = GameState.create(params.opIds, params.opNames, params.styles, params.userId, params.userName, params.assistantId, mode)
                viewModel.saveMahjongGame(GameSerializer.serialize(game), mode.name)
                navigator.push(MahjongGameRoute(game, params))
            },
            onResume = { game -> game.toReplayDataOrNull()?.let { navigator.push(MahjongGameRoute(game, it)) } }
        )
    }
}

/**
 * Both parts must hold for the lobby to offer the save; the replay check is the same one onResume
 * runs again.
 */
internal fun GameState.isValidMahjongGame(): Boolean {
    // A save counts as playable only if it is compatible and can be rebuilt into replay
    // parameters.
    return isCompatibleSave && toReplayDataOrNull() != null
}

/**
 * Builds replay parameters from a four-player game with one human and three named opponents,
 * or returns null when the saved state is incomplete.
 */
private fun GameState.toReplayDataOrNull(): GameStateCreateParams? {
    val opponents = players.filter { !it.isHuman }
    // Example: four players with two humans leave only two opponents, so the check below returns
    // null; one human, three named bots and a non-blank assistant id pass.
    val human = players.firstOrNull { it.isHuman } ?: return null
    // Four players with three opponents means exactly one human; any blank id, name or assistant
    // id rejects the save.
    if (players.size != 4 || opponents.size != 3 || opponents.any { it.opId.isBlank() || it.name.isBlank() } || human.opId.isBlank() || human.name.isBlank() || assistantOpId.isBlank()) return null
    // Reached only after every check has passed, right before the params are built.
    normalizeTurn()
    return GameStateCreateParams(
        opIds = opponents.map { it.opId },
        botNames = opponents.map { it.name },
        botModes = opponents.map { Triple(it.attack, it.defense, it.meldPref) },
        playerOpId = human.opId,
        playerName = human.name,
        assistantOpId = assistantOpId,
        matchMode = matchMode,
    )
}
