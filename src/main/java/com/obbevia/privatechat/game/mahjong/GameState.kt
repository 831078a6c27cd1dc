/*
 * Keeps the whole mutable state of one mahjong hand and its JSON save format. GameState.create
 * deals a fresh state from four shuffled copies of every tile kind. After that, the players' lists
 * and the state's fields are changed in place. GameSerializer converts a state to JSON and back. A
 * decoded state can be checked with isCompatibleSave and then realigned with normalizeTurn.
 */
package com.obbevia.privatechat.game.mahjong

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 起始点数。 */
const val START_POINTS = 25000

/** 存档格式的版本；读到别的版本的存档视为不兼容。 */
private const val SAVE_VERSION = 1

/**
 * 牌桌上的一位玩家。对手按干员的 [attack]（进攻）、[defense]（防守）与 [meldPref]（"low"/"medium"/"high"，鸣牌倾向）出牌；
 * 玩家本人的 [opId] 为 "user"。
 */
@Serializable
class Player(
    val opId: String,
    val name: String,
    val isHuman: Boolean,
    val attack: Double = 0.5,
    val defense: Double = 0.5,
    val meldPref: String = "medium",
    val hand: MutableList<Tile> = mutableListOf(),
    val melds: MutableList<Meld> = mutableListOf(),
    val discards: MutableList<Tile> = mutableListOf(),
    var points: Int = START_POINTS,
    var riichi: Boolean = false
) : java.io.Serializable

/**
 * 一局麻将的全部状态，原地修改：轮到 [currentTurn] 的玩家手牌为 3n+1 张时该摸牌，3n+2 张时该打牌；
 * [lastDiscard] 不为 null 时，这张刚打出的牌还在等别家鸣牌或荣和。
 */
@Serializable
class GameState(
    val players: List<Player>,
    val matchMode: MatchMode,
    val assistantOpId: String,
    val gameId: String = UUID.randomUUID().toString(),
    val wall: MutableList<Tile> = mutableListOf(),
    /** 王牌：岭上牌从末尾摸，新的宝牌指示牌从开头翻。 */
    val deadWall: MutableList<Tile> = mutableListOf(),
    val doraIndicators: MutableList<Tile> = mutableListOf(),
    var dealerIdx: Int = 0,
    var currentTurn: Int = 0,
    /** 第几局，1 起；东风战 1..4，半庄战 1..8。 */
    var round: Int = 1,
    var honba: Int = 0,
    var riichiSticks: Int = 0,
    var lastDiscard: Tile? = null,
    var lastDiscardSeat: Int = -1,
    var finished: Boolean = false,
    val version: Int = SAVE_VERSION
) : java.io.Serializable {
    /** 按对局长度定的局数：一局定胜负 1、东风战 4、半庄战 8。 */
    val maxRounds: Int get() = when (matchMode) { MatchMode.QUICK -> 1; MatchMode.EAST -> 4; MatchMode.HALF -> 8 }

    /** 局名，如 "东1局"、"南3局"。 */
    val roundLabel: String get() = "${if (round <= 4) "东" else "南"}${(round - 1) % 4 + 1}局"

    /** 存档版本相符，且 136 张牌一张不少、一张不多。 */
    val isCompatibleSave: Boolean
        get() = version == SAVE_VERSION && players.size == 4 &&
            wall.size + deadWall.size + doraIndicators.size +
            players.sumOf { p -> p.hand.size + p.discards.size + p.melds.sumOf { it.tiles.size } } == 136

    /**
     * Returns the first player flagged human, or null if there is none; create always puts that
     * player at index 0.
     */
    fun humanPlayer(): Player? = players.firstOrNull { it.isHuman }

    /**
     * Seats are counted from the dealer with a non-negative mod. With dealerIdx 2, index 2 is
     * EAST, 3 is SOUTH, and index 1 gives (1 - 2).mod(4) = 3, NORTH.
     */
    fun seatOf(idx: Int): Seat = Seat.entries[(idx - dealerIdx).mod(4)]

    /** 读档后把轮次理顺：存档时还在等鸣牌的那张牌不再等，轮到下家摸牌。 */
    fun normalizeTurn() {
        // Wraps a saved turn back into range so it can index players; for example, -1 becomes 3
        // with four players.
        currentTurn = currentTurn.mod(players.size)
        if (lastDiscard != null) {
            // A discard still waiting at save time is dropped, and play passes to the seat after
            // the discarder. For example, lastDiscardSeat 3 gives turn 0, replacing the wrapped
            // value from the line above.
            currentTurn = (lastDiscardSeat + 1).mod(players.size)
            lastDiscard = null
        }
    }

    companion object {
        /** 洗牌发牌：玩家坐 0 号位，三位对手依次坐 1..3；每人 13 张，留 14 张王牌、翻一张宝牌指示牌，庄家先摸。 */
        fun create(
            opIds: List<String>,
            opNames: List<String>,
            styles: List<Triple<Double, Double, String>>,
            userId: String,
            userName: String,
            assistantId: String,
            matchMode: MatchMode
        ): GameState {
            // The human comes first, then one bot per entry of opIds. A missing style falls back
            // to 0.5 attack, 0.5 defense and "medium", the same values Player defaults to.
            val players = listOf(Player(userId, userName, true)) + opIds.indices.map { i ->
                val (attack, defense, meldPref) = styles.getOrElse(i) { Triple(0.5, 0.5, "medium") }
                Player(opIds[i], opNames[i], false, attack, defense, meldPref)
            }
            val tiles = Tile.KINDS.flatMap { t -> List(4) { t } }.shuffled().toMutableList()
            val state = GameState(players, matchMode, assistantId)
            // Indices 0..13 become the dead wall. Its first tile moves straight to the dora
            // indicators, which leaves 13 tiles in deadWall.
            state.deadWall += tiles.subList(0, 14)
            state.doraIndicators += state.deadWall.removeAt(0)
            // Seat i takes indices 14 + 13i up to 27 + 13i, so seat 0 gets 14..26 and seat 3 gets
            // 53..65, each hand sorted by kind. With dealerIdx and currentTurn both 0, seat 0
            // holds 13 tiles (3n+1) and so draws first.
            players.forEachIndexed { i, p -> p.hand += tiles.subList(14 + i * 13, 27 + i * 13).sortedBy { it.kind } }
            // The rest, indices 66..135, forms the 70-tile live wall. The totals add up as 70 + 13
            // + 1 + 4 × 13 = 136, which is the count isCompatibleSave checks.
            state.wall += tiles.subList(66, tiles.size)
            return state
        }
    }
}

/**
 * 开局参数：按它再开一局（再来一局、下一局）。
 * 写入时用 opIds/botNames/botModes/playerOpId/playerName/assistantOpId，结算页按 opNames/styles/userId/userName/assistantId 读。
 */
data class GameStateCreateParams(
    val opIds: List<String>,
    val botNames: List<String>,
    val botModes: List<Triple<Double, Double, String>>,
    val playerOpId: String,
    val playerName: String,
    val assistantOpId: String,
    val matchMode: MatchMode
) : java.io.Serializable {
    /**
     * These getters return the same values under create's parameter names. Because they are body
     * properties, they take no part in the data class equals, copy or componentN.
     */
    val opNames: List<String> get() = botNames
    val styles: List<Triple<Double, Double, String>> get() = botModes
    val userId: String get() = playerOpId
    val userName: String get() = playerName
    val assistantId: String get() = assistantOpId
}

/** 麻将存档的编解码（JSON，按属性名）。 */
object GameSerializer {
    /**
     * ignoreUnknownKeys lets a save with extra fields still decode. encodeDefaults writes every
     * field, version included, even when it still holds its default value.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun serialize(state: GameState): String = json.encodeToString(GameState.serializer(), state)

    fun deserialize(text: String): GameState = json.decodeFromString(GameState.serializer(), text)
}

/** 战绩里的一条：一场对局终局时玩家的名次与输赢。 */
@Serializable
data class MahjongHistoryEntry(
    val timestamp: Long,
    val opponents: List<String>,
    val humanRank: Int,
    val humanNetGain: Int,
    val humanFinalPoints: Int,
    val winType: String,
    val winnerName: String
)
