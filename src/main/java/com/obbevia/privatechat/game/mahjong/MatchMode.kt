package com.obbevia.privatechat.game.mahjong

import kotlinx.serialization.Serializable

/**
 * Match-length selection.
 */
@Serializable
enum class MatchMode { QUICK, EAST, HALF }
