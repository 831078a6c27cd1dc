package com.obbevia.privatechat.ui.gameroom

import com.obbevia.privatechat.ui.gameroom.ComboType.BOMB
import com.obbevia.privatechat.ui.gameroom.ComboType.FOUR_TWO
import com.obbevia.privatechat.ui.gameroom.ComboType.PAIR
import com.obbevia.privatechat.ui.gameroom.ComboType.PAIR_STRAIGHT
import com.obbevia.privatechat.ui.gameroom.ComboType.PLANE
import com.obbevia.privatechat.ui.gameroom.ComboType.ROCKET
import com.obbevia.privatechat.ui.gameroom.ComboType.SINGLE
import com.obbevia.privatechat.ui.gameroom.ComboType.STRAIGHT
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE_ONE
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE_PAIR
import com.obbevia.privatechat.ui.gameroom.PokerMode.LANDLORD
import com.obbevia.privatechat.ui.gameroom.PokerMode.RUN_FAST
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric like the other tests: on a bare JVM the android.jar on the path breaks later sandboxes. */
@RunWith(RobolectricTestRunner::class)
class PokerRulesTest {
    /** Cards of these ranks, each repeat of a rank in the next suit. */
    private fun cards(vararg ranks: Int) = ranks.toList().groupBy { it }.flatMap { (rank, same) ->
        same.indices.map { PokerCard(rank, if (rank >= 16) 4 else it) }
    }

    private fun combo(mode: PokerMode, vararg ranks: Int) = detectCombo(cards(*ranks), mode)

    @Test
    fun eachComboTypeIsDetectedAndBeatenByItsRules() {
        val landlord = mapOf(
            SINGLE to intArrayOf(5), PAIR to intArrayOf(5, 5), TRIPLE to intArrayOf(5, 5, 5),
            TRIPLE_ONE to intArrayOf(5, 5, 5, 9), TRIPLE_PAIR to intArrayOf(5, 5, 5, 9, 9),
            STRAIGHT to intArrayOf(3, 4, 5, 6, 7), PAIR_STRAIGHT to intArrayOf(5, 5, 6, 6, 7, 7),
            PLANE to intArrayOf(5, 5, 5, 6, 6, 6, 9, 10), FOUR_TWO to intArrayOf(5, 5, 5, 5, 9, 10),
            BOMB to intArrayOf(5, 5, 5, 5), ROCKET to intArrayOf(16, 17)
        )
        landlord.forEach { (type, ranks) ->
            val found = combo(LANDLORD, *ranks)!!
            assertEquals(type, found.type)
            // One rank up beats it; the same hand does not beat itself.
            if (type != ROCKET) assertTrue(type.name, combo(LANDLORD, *ranks.map { it + 1 }.toIntArray())!!.beats(found))
            assertFalse(found.beats(found))
        }
        // Not combos: two ranks, a straight through 2, a 2-pair chain or triple with two loose cards in 斗地主.
        listOf(intArrayOf(3, 4), intArrayOf(11, 12, 13, 14, 15), intArrayOf(3, 3, 4, 4), intArrayOf(5, 5, 5, 9, 10))
            .forEach { assertNull(combo(LANDLORD, *it)) }
        // 跑得快: 2-pair chains and triples with any two cards are combos, the jokers are not.
        assertEquals(PAIR_STRAIGHT, combo(RUN_FAST, 3, 3, 4, 4)?.type)
        assertEquals(TRIPLE_PAIR, combo(RUN_FAST, 5, 5, 5, 9, 10)?.type)
        assertNull(combo(RUN_FAST, 16, 17))

        val bomb = combo(LANDLORD, 3, 3, 3, 3)!!
        assertTrue(bomb.beats(combo(LANDLORD, 15, 15)!!) && bomb.beats(combo(LANDLORD, 10, 11, 12, 13, 14)!!))
        assertTrue(combo(LANDLORD, 16, 17)!!.beats(combo(LANDLORD, 15, 15, 15, 15)!!))
        // A play must match the lead's type and length.
        assertFalse(combo(LANDLORD, 6, 6)!!.beats(combo(LANDLORD, 5)!!))
        assertFalse(combo(LANDLORD, 4, 5, 6, 7, 8, 9)!!.beats(combo(LANDLORD, 3, 4, 5, 6, 7)!!))
        val table = PokerTable(LANDLORD, listOf(cards(6, 6, 9), cards(4), cards(4)), lastPlay = combo(LANDLORD, 5), lastSeat = 2)
        assertNull(table.play(cards(6, 6)))
        assertNull(table.play(cards(6, 9)))
        assertEquals(listOf(cards(6, 6)[1], cards(9)[0]), table.play(cards(6))?.hands?.get(0))
    }

    @Test
    fun botsLeadTheirSmallestLooseGroupAndFollowWithTheCheapestBeatingPlay() {
        val hand = cards(3, 3, 5, 7, 7, 7, 9, 9, 9, 9, 13)
        // The loose 5 goes first; the pair of 3s is not broken.
        assertEquals(combo(LANDLORD, 5), chooseBotPlay(hand, null, LANDLORD))
        assertEquals(ROCKET, chooseBotPlay(cards(16, 17), null, LANDLORD)?.type)
        // Following: the smallest that beats, a bomb only when nothing else does, a pass when not even that.
        assertEquals(combo(LANDLORD, 5), chooseBotPlay(hand, combo(LANDLORD, 4), LANDLORD))
        assertEquals(PAIR to 7, chooseBotPlay(hand, combo(LANDLORD, 4, 4), LANDLORD)?.let { it.type to it.rank })
        assertEquals(BOMB, chooseBotPlay(hand, combo(LANDLORD, 13, 13), LANDLORD)?.type)
        assertNull(chooseBotPlay(cards(3, 5), combo(LANDLORD, 15), LANDLORD))
        // A farmer lets his partner's play stand, but beats the landlord's.
        val partnerLed = PokerTable(LANDLORD, listOf(cards(3), cards(4, 8), cards(6, 8)), landlord = 0, turn = 2, lastPlay = combo(LANDLORD, 4), lastSeat = 1)
        assertEquals("不出", partnerLed.botMove().actions[2])
        assertEquals("单张 ♦6", partnerLed.copy(lastSeat = 0).botMove().actions[2])
    }

    @Test
    fun dealingGivesEachModeItsCardCounts() {
        val landlord = PokerTable.newGame(LANDLORD, Random(1))
        assertEquals(listOf(17, 17, 17, 3), landlord.hands.map { it.size } + landlord.bottom.size)
        assertEquals(54, (landlord.hands.flatten() + landlord.bottom).toSet().size)
        assertEquals(landlord.hands[0].sortedWith(compareBy({ it.rank }, { it.suit })), landlord.hands[0])
        assertEquals(20, landlord.call(0).hands[0].size)

        val runFast = PokerTable.newGame(RUN_FAST, Random(1))
        val deck = runFast.hands.flatten()
        assertEquals(listOf(16, 16, 16), runFast.hands.map { it.size })
        assertEquals(48 to 0, deck.toSet().size to runFast.bottom.size)
        assertEquals(listOf(PokerCard(15, 3)), deck.filter { it.rank >= 15 })
        assertEquals(3, deck.count { it.rank == 14 })
        // The holder of ♥3 leads.
        assertTrue(PokerCard(3, 2) in runFast.hands[runFast.turn])
    }
}
