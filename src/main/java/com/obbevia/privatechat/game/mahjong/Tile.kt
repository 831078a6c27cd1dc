/*
 * Models a tile as a suit plus rank, together with the 0..33 kind index that orders the 34 kinds.
 * fromKind inverts kind, and KINDS holds one tile per kind in that order. label and doraAfter
 * derive the display text and the dora tile from an indicator. Seat and MeldType are enums that
 * carry display labels.
 */
package com.obbevia.privatechat.game.mahjong

import kotlinx.serialization.Serializable

/**
 * 一张麻将牌：万、筒、条的 [rank] 为 1..9；风牌 1..4 依次为东南西北，三元牌 1..3 依次为白发中。
 */
@Serializable
data class Tile(val suit: Suit, val rank: Int) : java.io.Serializable {
    /** 牌种序号 0..33：万 0..8、筒 9..17、条 18..26、风 27..30、三元 31..33。 */
    val kind: Int
        get() = when (suit) {
            // Each suit adds its own offset to the rank; for example, 1筒 gives 8 + 1 = 9, and 中
            // (dragon rank 3) gives 30 + 3 = 33. fromKind undoes exactly these offsets.
            Suit.MAN -> rank - 1
            Suit.PIN -> 8 + rank
            Suit.SOU -> 17 + rank
            Suit.WIND -> 26 + rank
            Suit.DRAGON -> 30 + rank
        }

    val isHonor: Boolean get() = suit == Suit.WIND || suit == Suit.DRAGON

    /** 幺九牌：一、九与字牌。 */
    val isTerminalOrHonor: Boolean get() = isHonor || rank == 1 || rank == 9

    /** 牌面文字，如 "5万"、"东"、"中"。 */
    val label: String
        get() = when (suit) {
            Suit.MAN -> "${rank}万"
            Suit.PIN -> "${rank}筒"
            Suit.SOU -> "${rank}条"
            // The rank indexes into the string, so a wind rank outside 1..4 throws
            // StringIndexOutOfBoundsException.
            Suit.WIND -> "东南西北"[rank - 1].toString()
            Suit.DRAGON -> "白发中"[rank - 1].toString()
        }

    /** 以本张为宝牌指示牌时的宝牌：数牌 9 之后是 1，风牌东南西北循环，三元牌白发中循环。 */
    val doraAfter: Tile
        get() = Tile(suit, rank % (if (suit == Suit.WIND) 4 else if (suit == Suit.DRAGON) 3 else 9) + 1)

    companion object {
        /** 34 种牌，按 [kind] 排列。 */
        val KINDS: List<Tile> = (0 until 34).map { fromKind(it) }

        // The ranges are tested in rising order. As a result, kind 30 becomes wind 4 and every
        // kind from 31 up becomes a dragon.
        fun fromKind(kind: Int): Tile = when {
            kind < 9 -> Tile(Suit.MAN, kind + 1)
            kind < 18 -> Tile(Suit.PIN, kind - 8)
            kind < 27 -> Tile(Suit.SOU, kind - 17)
            kind < 31 -> Tile(Suit.WIND, kind - 26)
            else -> Tile(Suit.DRAGON, kind - 30)
        }
    }
}

/** 座位，自庄家起按逆时针（东南西北）排。 */
@Serializable
enum class Seat(val label: String) { EAST("东"), SOUTH("南"), WEST("西"), NORTH("北") }

/** 副露的种类：吃、碰、明杠（大明杠与加杠）、暗杠。 */
@Serializable
enum class MeldType(val label: String) { CHI("吃"), PON("碰"), KAN("杠"), ANKAN("暗杠") }
