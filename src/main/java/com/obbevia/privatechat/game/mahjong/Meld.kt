package com.obbevia.privatechat.game.mahjong

import kotlinx.serialization.Serializable

/**
 * Serialized by property name, so renaming a field changes encoded data.
 */
@Serializable
data class Meld(
    val type: MeldType,
    val tiles: List<Tile>,
    // Seat the meld tile came from.
    val fromSeat: Seat
) : java.io.Serializable
