package com.obbevia.privatechat.game.mahjong

import com.obbevia.privatechat.navigation.isValidMahjongGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric like the other tests: on a bare JVM the android.jar on the path breaks later sandboxes. */
@RunWith(RobolectricTestRunner::class)
class MahjongRulesTest {
    /** "123m55z": digits, then m/p/s for 万/筒/条 or z for 东南西北白发中. */
    private fun tiles(text: String): List<Tile> = Regex("(\\d+)([mpsz])").findAll(text).flatMap { m ->
        m.groupValues[1].map { d ->
            val n = d.digitToInt()
            when (m.groupValues[2]) {
                "m" -> Tile(Suit.MAN, n)
                "p" -> Tile(Suit.PIN, n)
                "s" -> Tile(Suit.SOU, n)
                else -> if (n <= 4) Tile(Suit.WIND, n) else Tile(Suit.DRAGON, n - 4)
            }
        }
    }.toList()

    private fun game() = GameState.create(
        listOf("amiya", "kaltsit", "w"), listOf("阿米娅", "凯尔希", "W"), List(3) { Triple(0.5, 0.5, "high") },
        "user", "博士", "exusiai", MatchMode.QUICK
    )

    private val dealt = mutableListOf<Player>()

    /** Gives player [idx] exactly [hand], trading tiles with the wall and the hands not dealt yet, so that all 136 stay. */
    private fun GameState.deal(idx: Int, hand: String) {
        val p = players[idx]
        wall += p.hand
        p.hand.clear()
        tiles(hand).forEach { t ->
            val holder = (listOf(wall) + players.filter { it !== p && it !in dealt }.map { it.hand } + listOf(deadWall, doraIndicators)).first { t in it }
            holder.remove(t)
            p.hand += t
            if (holder !== wall) holder += wall.removeAt(wall.indexOfFirst { it !in p.hand && it !in tiles(hand) })
        }
        dealt += p
    }

    @Test
    fun winAndTenpaiAreFoundOnSetHands() {
        assertTrue(Engine.isWinningHand(tiles("123m456p789s11122z")))
        assertTrue(Engine.isWinningHand(tiles("1133m5577p99s1122z")))
        assertFalse(Engine.isWinningHand(tiles("123m456p789s11123z")))
        assertEquals(-1, Engine.shanten(tiles("123m456p789s11122z")))
        assertTrue(Engine.isTenpaiState(tiles("123m456p789s1112z"), emptyList()))
        assertEquals(listOf(Tile(Suit.WIND, 2)), Engine.waits(tiles("123m456p789s1112z")))
        assertFalse(Engine.isTenpaiState(tiles("13579m2468p135s1z"), emptyList()))
        // With three melds four tiles are left: 11m 23p waits on 1p or 4p.
        val melds = List(3) { Meld(MeldType.PON, tiles("555z"), Seat.SOUTH) }
        assertTrue(Engine.isTenpaiState(tiles("11m23p"), melds))
        assertEquals(0, Engine.shanten(tiles("11m23p")))

        // 凯尔希 waits on 2z and takes it from the player's discard; a tile in her own river would be 振听.
        val state = game()
        state.deal(2, "123m456p789s1112z")
        state.deal(0, "2z")
        val before = state.players.map { it.points }
        Engine.discard(state, 0, Tile(Suit.WIND, 2))
        assertTrue(Engine.canRon(state, 2, Tile(Suit.WIND, 2)))
        state.players[2].discards += Tile(Suit.WIND, 2)
        assertFalse(Engine.canRon(state, 2, Tile(Suit.WIND, 2)))
        state.players[2].discards.clear()
        val result = Engine.win(state, 2, 0, "能天使")
        assertEquals("荣和", result.winType)
        assertEquals("凯尔希", result.winnerName)
        val paid = before[0] - state.players[0].points
        assertTrue(paid >= 1000 && state.players[2].points - before[2] == paid)
        assertEquals(state.players[0].points, result.cumulativePoints["博士"])
    }

    @Test
    fun chiPonAndKanTakeTheirTiles() {
        val state = game()
        state.deal(1, "34m55p999s12z")
        state.deal(0, "2m5p9s")
        Engine.discard(state, 0, Tile(Suit.MAN, 2))
        // Only the next player may chi: 阿米娅 sits next to the player, W does not.
        assertEquals(listOf(MeldType.CHI to tiles("34m")), Engine.callOptions(state, 1, Tile(Suit.MAN, 2)))
        assertTrue(Engine.callOptions(state, 3, Tile(Suit.MAN, 2)).none { it.first == MeldType.CHI })
        Engine.claim(state, 1, MeldType.CHI, tiles("34m"))
        assertEquals(Meld(MeldType.CHI, tiles("234m"), Seat.EAST), state.players[1].melds.single())
        assertEquals(1, state.currentTurn)
        assertTrue(state.players[0].discards.isEmpty())

        Engine.discard(state, 1, state.players[1].hand.first { it !in tiles("55p999s") })
        Engine.passDiscard(state)
        Engine.discard(state, 0, Tile(Suit.PIN, 5))
        val options = Engine.callOptions(state, 1, Tile(Suit.PIN, 5))
        assertEquals(listOf(MeldType.PON to tiles("55p")), options)
        Engine.claim(state, 1, MeldType.PON, tiles("55p"))
        assertEquals(MeldType.PON, state.players[1].melds.last().type)

        Engine.discard(state, 1, state.players[1].hand.first { it !in tiles("999s") })
        Engine.passDiscard(state)
        Engine.discard(state, 0, Tile(Suit.SOU, 9))
        val handBefore = state.players[1].hand.size
        Engine.claim(state, 1, MeldType.KAN, tiles("999s"))
        // The kan draws a replacement tile and turns a new dora indicator; no tile is lost.
        assertEquals(handBefore - 3 + 1, state.players[1].hand.size)
        assertEquals(2, state.doraIndicators.size)
        assertTrue(state.isCompatibleSave)
    }

    @Test
    fun theSerializerReadsBackWhatItWroteAndIncompleteSavesAreRefused() {
        val state = game()
        state.round = 3
        Engine.draw(state)
        Engine.discard(state, 0, state.players[0].hand.last(), riichi = true)
        val text = GameSerializer.serialize(state)
        val back = GameSerializer.deserialize(text)
        assertEquals(text, GameSerializer.serialize(back))
        assertEquals(state.players.map { it.hand }, back.players.map { it.hand })
        assertTrue(back.players[0].riichi && back.round == 3)
        assertTrue(back.isValidMahjongGame())
        // Resuming drops the call the save was waiting for: the next player draws.
        assertEquals(null, back.lastDiscard)
        assertEquals(1, back.currentTurn)

        assertFalse(GameSerializer.deserialize(text.replace("\"exusiai\"", "\"\"")).isValidMahjongGame())
        val missingTile = GameSerializer.deserialize(text).also { it.wall.removeAt(0) }
        assertFalse(missingTile.isValidMahjongGame())
    }
}
