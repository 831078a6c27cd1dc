/*
 * Carries which calls (ron, kan, pon, chi) are open on a discarded tile, along with the chi tile
 * choices and the seats involved.
 */
package com.obbevia.privatechat.ui.mahjong

import com.obbevia.privatechat.game.mahjong.Seat
import com.obbevia.privatechat.game.mahjong.Tile

data class MeldUI(
    val canRon: Boolean, val canKan: Boolean, val canPon: Boolean, val canChi: Boolean,
    val chiOptions: List<List<Tile>>?,
    val discardTile: Tile, val discardSeat: Seat,
    val actingSeat: Seat = Seat.EAST
)
