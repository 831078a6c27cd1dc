package com.obbevia.privatechat.ui.mahjong

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.game.mahjong.GameSerializer
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.MahjongHistoryEntry
import com.obbevia.privatechat.game.mahjong.MatchMode
import com.obbevia.privatechat.game.mahjong.Tile
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.MahjongSave
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The game room from 发现: its card games, a mahjong match played to its final settlement, a saved match resumed. */
@RunWith(RobolectricTestRunner::class)
class MahjongGameTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Getters rather than stored values, so each access looks the instance up in the Koin context
     * current at that moment.
     */
    private val repository get() = GlobalContext.get().get<ChatRepository>()
    private val settings get() = GlobalContext.get().get<SettingsRepository>()

    /**
     * True when at least one node's text equals text, or contains it when substring is set;
     * fetchSemanticsNodes returns an empty list instead of failing, which lets polling loops and
     * when-branches use it.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Joins each text-bearing node's annotated strings into one string, so a row built from
     * several spans can be matched whole by the settlement regex.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].joinToString("") { it.text } }

    /** Starts the app with the chat model on this machine and opens 发现 → 游戏室. */
    private fun openGameRoom(standIn: ChatApiStandIn): ActivityScenario<MainActivity> {
        settings.useChatModel(standIn.chatUrl)
        // Set before launch so the launched activity already sees the NEVER mode.
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        return ActivityScenario.launch(MainActivity::class.java).also {
            // The start has stored the operators and handed out the daily LMB.
            rule.waitUntil(10_000) { runBlocking { repository.getAllOperatorsSync() }.size >= 4 && settings.getString("daily_lmb_date", "").isNotEmpty() }
            click("发现")
            click("游戏室")
        }
    }

    @Test
    fun theGameRoomOpensEachCardGame(): Unit = ChatApiStandIn().use { standIn ->
        openGameRoom(standIn).use { scenario ->
            for (game in listOf("斗地主", "跑得快")) {
                click(game)
                rule.onNodeWithText("$game · 选择对手").assertExists()
                // Backing out returns to the game room list so the next iteration can tap the next
                // game.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
            click("麻将")
            rule.onNodeWithText("开始对局").assertExists()
        }
    }

    @Test
    fun aMatchIsPlayedToItsFinalSettlementAndRecordedOnce(): Unit = ChatApiStandIn().use { standIn ->
        openGameRoom(standIn).use { scenario ->
            click("麻将")
            // Read before the match so the human's final balance can be checked as this value plus
            // the settlement gain.
            val lmbBefore = settings.lmb
            val operators = runBlocking { repository.getAllOperatorsSync() }
            // The operator list is read once; only the on-screen names are polled until three of
            // them show.
            rule.waitUntil(10_000) { operators.count { shown(it.name) } >= 3 }
            // Takes the first three shown names in repository order and taps each one to pick it
            // as an opponent.
            operators.map { it.name }.filter { shown(it) }.take(3).forEach(::click)
            click("开始对局")
            // A hand tile is any clickable node whose joined text is one of the tile labels, which
            // keeps other buttons out of the match.
            val labels = Tile.KINDS.map { it.label }.toSet()
            val handTile = hasClickAction() and SemanticsMatcher("a tile") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } in labels
            }
            // The player wins when it can, passes every call and discards the tile just drawn.
            for (step in 0 until 3_000) {
                // Branch order matters: the settlement check ends the loop first, wins are taken
                // before a pass, and a pending call is passed before a discard. If no settlement
                // appears within 3,000 steps, the click after the loop fails.
                when {
                    shown("查看结算") -> break
                    shown("自摸") -> click("自摸")
                    shown("荣和") -> click("荣和")
                    shown("过") -> click("过")
                    // onLast picks the last tile node, which the loop treats as the tile just
                    // drawn.
                    shown("轮到你打牌") -> rule.onAllNodes(handTile).onLast().performClick()
                    else -> rule.mainClock.advanceTimeBy(1_000)
                }
            }
            click("查看结算")
            rule.onNodeWithText("终局结算").assertExists()
            // Groups are rank, name, points and signed LMB: "2位 博士 · 25000 点 · -15 龙门币" gives "2",
            // "博士", "25000" and "-15". Exactly four rows must match, one per player.
            val rows = texts().mapNotNull { Regex("""(\d)位 (.+) · (-?\d+) 点 · ([+-]\d+) 龙门币""").matchEntire(it)?.groupValues }
            assertEquals(4, rows.size)
            // Maps each settlement name to its signed gain; "+30" parses as 30 and "-15" as -15.
            val gains = rows.associate { it[2] to it[4].toInt() }
            // The save is deleted on the main looper, so each check lets it run first.
            rule.waitUntil(20_000) { rule.waitForIdle(); settings.getMahjongHistoryJson().isNotBlank() && runBlocking { repository.getMahjongSave() } == null }
            // Showing the settlement again (the activity recreated) applies nothing twice.
            scenario.recreate()
            rule.onNodeWithText("终局结算").assertExists()

            // The human player appears in the settlement under the name 博士.
            assertEquals(lmbBefore + gains.getValue("博士"), settings.lmb)
            val after = runBlocking { repository.getAllOperatorsSync() }.associateBy { it.name }
            // Each opponent's new balance is its old one plus the gain, floored at zero: an old
            // balance of 10 with a gain of -30 is expected as 0.
            operators.filter { it.name in gains }.forEach { op ->
                assertEquals(op.name, (op.lmb + gains.getValue(op.name)).coerceAtLeast(0), after.getValue(op.name).lmb)
            }
            // single() also requires that the history holds exactly one entry.
            val history = Json.decodeFromString<List<MahjongHistoryEntry>>(settings.getMahjongHistoryJson())
            assertEquals(gains.getValue("博士"), history.single().humanNetGain)
            // The recorded rank must equal the rank digit of the 博士 row.
            assertEquals(rows.first { it[2] == "博士" }[1].toInt(), history.single().humanRank)
            // The assistant's chat keeps a note of the match.
            val assistant = operators.first { it.name !in gains }
            val session = runBlocking { repository.getOrCreateSession(assistant.id, assistant.name, "") }
            assertTrue(runBlocking { repository.getMessagesSync(session.id) }.any { "打完一场麻将" in it.content })
            assertNull(runBlocking { repository.getMahjongSave() })
        }
    }

    @Test
    fun aSavedMatchResumesFromTheLobby(): Unit = ChatApiStandIn().use { standIn ->
        val game = GameState.create(
            listOf("amiya", "kaltsit", "suzuran"), listOf("阿米娅", "凯尔希", "铃兰"), List(3) { Triple(0.5, 0.5, "medium") },
            "user", "博士", "exusiai", MatchMode.EAST
        ).apply { round = 2 }
        // Moving the wall's first tile into the human hand gives it the extra tile, so the resumed
        // game waits for the human to discard.
        game.players[0].hand += game.wall.removeAt(0)
        val drawn = game.players[0].hand.last()
        // Stored before the app launches, so the lobby finds a save to continue.
        runBlocking { repository.mahjong.saveMahjongGame(MahjongSave(saveJson = GameSerializer.serialize(game), ruleType = "EAST")) }
        openGameRoom(standIn).use {
            click("麻将")
            rule.waitUntil(10_000) { shown("继续对局") }
            // Substring match, because the lobby line holds more than the mode and round.
            rule.onNodeWithText("东风战 东2局", substring = true).assertExists()
            click("继续对局")
            rule.onNodeWithText("麻将 · 东2局").assertExists()
            rule.onNodeWithText("轮到你打牌").assertExists()
            // Discards the drawn tile by its label; onLast takes the last matching clickable node.
            rule.onAllNodes(hasText(drawn.label) and hasClickAction()).onLast().performClick()
            // Each move is saved: the save now holds the hand without the discarded tile.
            val kept = (game.players[0].hand - drawn).sortedBy { it.kind }
            rule.waitUntil(10_000) {
                // A missing save maps to null, which never equals kept, so polling goes on until
                // the discard has been saved.
                runBlocking { repository.getMahjongSave() }?.let { GameSerializer.deserialize(it.saveJson).players[0].hand } == kept
            }
        }
    }
}
