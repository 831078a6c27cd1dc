package com.obbevia.privatechat.ui.mahjong

import com.obbevia.privatechat.game.mahjong.Seat
import com.obbevia.privatechat.game.mahjong.Tile

/**
 * actingSeat defaults to EAST when the caller does not name one.
 */
data class MeldUI(
    val r: Boolean, val k: Boolean, val p: Boolean, val c: Boolean,
    val co: List<List<Tile>>?,
    val dt: Tile, val ds: Seat,
    val actingSeat: Seat = Seat.EAST
)
