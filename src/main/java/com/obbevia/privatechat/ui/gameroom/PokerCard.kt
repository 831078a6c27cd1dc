/*
 * Defines the card data shared by the poker rules and screens. A card is a rank and suit pair, and
 * a combo carries its type, comparison rank and cards. beats decides whether one combo may be
 * played on another.
 */
package com.obbevia.privatechat.ui.gameroom

import java.io.Serializable

/** 牌桌玩法：斗地主（54 张，17 张一人加 3 张底牌）或跑得快（48 张，16 张一人）。 */
enum class PokerMode(val title: String) {
    LANDLORD("斗地主"),
    RUN_FAST("跑得快")
}

/** 同桌的干员；作为路由参数随 Voyager 页面保存，所以可序列化。 */
data class PokerOpponent(val id: String, val name: String, val avatarUri: String = "") : Serializable

/**
 * 一张牌。[rank]：3..10 为点数，11..15 依次为 J、Q、K、A、2，16 小王，17 大王；
 * [suit]：0 方块、1 梅花、2 红桃、3 黑桃，王为 4。
 */
data class PokerCard(val rank: Int, val suit: Int) {
    /** 牌面文字，如 "♠10"、"大王"。 */
    val label: String
        get() = when (rank) {
            // Jokers are handled first because their suit 4 lies past the end of the four-symbol
            // suit string. Other cards join a suit symbol with RANK_NAMES[rank - 3], e.g. rank 10,
            // suit 3 gives ♠ plus index 7, "10".
            16 -> "小王"
            17 -> "大王"
            else -> "♦♣♥♠"[suit] + RANK_NAMES[rank - 3]
        }

    /** 红桃、方块和大王用红色显示。 */
    val isRed: Boolean get() = suit == 0 || suit == 2 || rank == 17

    companion object {
        /**
         * Thirteen names for ranks 3..15, indexed by rank - 3.
         */
        private val RANK_NAMES = listOf("3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2")
    }
}

/** 牌型。 */
enum class ComboType(val label: String) {
    SINGLE("单张"),
    PAIR("对子"),
    TRIPLE("三张"),
    TRIPLE_ONE("三带一"),
    TRIPLE_PAIR("三带二"),
    STRAIGHT("顺子"),
    PAIR_STRAIGHT("连对"),
    PLANE("飞机"),
    FOUR_TWO("四带二"),
    BOMB("炸弹"),
    ROCKET("王炸")
}

/** 一手牌：牌型、比大小用的点数（顺子、连对、飞机取最小的一节）和按点数排好的牌。 */
data class PokerCombo(val type: ComboType, val rank: Int, val cards: List<PokerCard>) {
    /** 王炸压一切；炸弹压任何非炸弹；其余须同牌型、同张数且点数更大。 */
    fun beats(other: PokerCombo): Boolean = when {
        // A rocket never beats another rocket. Two bombs fall through to the last case; both have
        // four cards, so the higher rank wins, e.g. four 5s beat four 3s. A five-card straight
        // never beats a six-card one, whatever the ranks.
        type == ComboType.ROCKET -> other.type != ComboType.ROCKET
        other.type == ComboType.ROCKET -> false
        type == ComboType.BOMB && other.type != ComboType.BOMB -> true
        else -> type == other.type && cards.size == other.cards.size && rank > other.rank
    }

    /** 如 "对子 ♠K ♥K"。 */
    fun describe(): String = type.label + " " + cards.joinToString(" ") { it.label }
}
