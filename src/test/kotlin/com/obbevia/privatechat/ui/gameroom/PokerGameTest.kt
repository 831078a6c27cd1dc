/*
 * Plays whole card games through the game-room UI, once for each PokerMode. playToTheEnd seeds
 * three operators and points the chat model at a ChatApiStandIn URL. It then replaces
 * MainActivity's content with a Navigator that already holds PokerSelectRoute. The human seat is
 * driven by a fixed simple strategy, and the Compose test clock is advanced on the bots' turns.
 * The test ends by checking that the LMB changed, that the amount is shown, and that the model
 * received a reply about the outcome.
 */
package com.obbevia.privatechat.ui.gameroom

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cafe.adriel.voyager.core.lifecycle.LocalNavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.NavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleContentProvider
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.navigation.HomeScreen
import com.obbevia.privatechat.navigation.PokerSelectRoute
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import kotlin.math.absoluteValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** A card game as the game room opens it: pick two operators, play to the end, the LMB won or lost kept. */
@RunWith(RobolectricTestRunner::class)
class PokerGameTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** As in MainActivity: every route shares the activity's MainViewModel. */
    private object SharedScreens : NavigatorScreenLifecycleProvider {
        // An empty list gives each screen no lifecycle content of its own.
        override fun provide(screen: Screen) = emptyList<ScreenLifecycleContentProvider>()
    }

    /**
     * Lists every label from rank 3 to 15 in all four suits, then the two jokers: 13 × 4 + 2 = 54.
     * Taking the first label that is shown leads the lowest card on screen.
     */
    private val labels = (3..15).flatMap { rank -> (0..3).map { PokerCard(rank, it).label } } + listOf("小王", "大王")

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Leads its lowest card as a single and passes whenever it has to follow, until someone is out. */
    private fun playToTheEnd(mode: PokerMode): Unit = ChatApiStandIn().use { standIn ->
        val koin = GlobalContext.get()
        // Seeding happens before launch, so the select page lists these operators.
        runBlocking {
            koin.get<ChatRepository>().apply {
                insertOperator(Operator("amiya", "阿米娅"))
                insertOperator(Operator("kaltsit", "凯尔希"))
                insertOperator(Operator("w", "W"))
            }
        }
        val settings = koin.get<SettingsRepository>()
        // Points the settings at this test's ChatApiStandIn URL.
        settings.useChatModel(standIn.chatUrl)
        StartupPreferences(ApplicationProvider.getApplicationContext()).mode = StartupMode.NEVER
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    CompositionLocalProvider(LocalNavigatorScreenLifecycleProvider provides SharedScreens) {
                        // Starting on a stack of HomeScreen and the select route puts the test on
                        // the select page without tapping through home.
                        Navigator(listOf(HomeScreen, PokerSelectRoute(mode)))
                    }
                }
            }
            rule.onNodeWithText("阿米娅").performClick()
            // After the start, which hands out the daily LMB.
            val before = settings.lmb
            // With one operator picked, the start button stays disabled, so a game needs two.
            rule.onNodeWithText("开始游戏").assertIsNotEnabled()
            rule.onNodeWithText("凯尔希").performClick()
            rule.onNodeWithText("开始游戏").performClick()
            // The first operator's reply to 开局 shows that the game has begun and that the model
            // has answered.
            rule.waitUntil(10_000) { shown("阿米娅：收到：开局") }
            // Only LANDLORD has a call for the landlord; in RUN_FAST play starts directly.
            if (mode == PokerMode.LANDLORD) rule.onNodeWithText("叫地主").performClick()
            // The 2,000 steps bound the loop: each step ends it, makes one move, or advances the
            // clock by a second.
            for (step in 0 until 2_000) {
                when {
                    shown("出完了手牌", substring = true) -> break
                    // hasClickAction picks the 不出 button out from any 不出 text in the play log.
                    shown("轮到你跟牌") -> rule.onNode(hasText("不出") and hasClickAction()).performClick()
                    shown("轮到你出牌") -> {
                        // shown is called without substring here, so only nodes whose whole text
                        // is a card label count.
                        rule.onNodeWithText(labels.first { shown(it) }).performClick()
                        rule.onNodeWithText("出牌").performClick()
                    }
                    // The bots' turn: their pause passes at once on the test clock.
                    else -> rule.mainClock.advanceTimeBy(1_000)
                }
            }
            // The difference from before, which was read after the daily grant, is the game's own
            // win or loss.
            val gain = settings.lmb - before
            assertNotEquals(0, gain)
            // The amount is matched without a sign, so one check covers both a win and a loss.
            rule.onNodeWithText("${gain.absoluteValue} 龙门币", substring = true).assertExists()
            // A winning player leaves two losers; a losing one at least one winner.
            rule.waitUntil(10_000) { shown("收到：" + if (gain > 0) "落败" else "获胜", substring = true) }
            // Leaving returns to the select page, where the start button is shown again.
            rule.onNodeWithText("离开").performClick()
            rule.onNodeWithText("开始游戏").assertExists()
        }
    }

    @Test
    fun aLandlordGameIsPlayedToItsEnd() = playToTheEnd(PokerMode.LANDLORD)

    @Test
    fun aRunFastGameIsPlayedToItsEnd() = playToTheEnd(PokerMode.RUN_FAST)
}
