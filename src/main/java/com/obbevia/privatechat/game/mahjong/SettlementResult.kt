package com.obbevia.privatechat.game.mahjong

/**
 * 一位玩家在结算里的名次。[pointChange] 是本局点数的增减；[netGain] 是龙门币输赢，
 * 按（[finalPoints] − 起始点数）÷ 100 折算。
 */
data class PlayerRanking(
    val name: String,
    val opId: String,
    val rank: Int,
    val finalPoints: Int,
    val pointChange: Int,
    val netGain: Int
) : java.io.Serializable

/** 一局的结果：谁和了、怎么和的、各家名次，以及对局进行到第几局。 */
data class SettlementResult(
    val gameId: String,
    val matchMode: MatchMode,
    val currentRound: Int,
    val maxRounds: Int,
    val rankings: List<PlayerRanking>,
    /** 和了的人；流局时为空。 */
    val winnerName: String,
    /** 放铳的人；自摸和流局时为空。 */
    val loserName: String,
    /** "荣和"、"自摸" 或 "流局"。 */
    val winType: String,
    val yaku: List<String>,
    val han: Int,
    val summary: String,
    /** 同桌四人的名字。 */
    val participants: List<String>,
    val userNetGain: Int,
    val assistantName: String
) : java.io.Serializable {
    /** 各家到本局为止的点数，按名字；下一局从这里接着打。 */
    val cumulativePoints: Map<String, Int> get() = rankings.associate { it.name to it.finalPoints }
}
