package com.obbevia.privatechat.navigation

import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.GameStateCreateParams
import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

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
    val human = players.firstOrNull { it.isHuman } ?: return null
    // Four players with three opponents means exactly one human; any blank id, name or assistant
    // id rejects the save.
    if (players.size != 4 || opponents.size != 3 || opponents.any { it.opId.isBlank() || it.name.isBlank() } || human.opId.isBlank() || human.name.isBlank() || assistantOpId.isBlank()) return null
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
