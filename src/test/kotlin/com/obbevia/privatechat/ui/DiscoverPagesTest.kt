/*
 * Drives three 发现 pages through MainActivity under Robolectric, with the chat provider pointed at
 * ChatApiStandIn. open stores the provider settings and startup mode before launch, then scrolls
 * the 发现 list to the wanted entry. The tests check that 陪睡 stores and speaks a reply and keeps the
 * alarm time, that 泰拉日报 charges 2 龙门币 per edition and refuses a short balance, and that a 客服 red
 * packet pays out once.
 */
package com.obbevia.privatechat.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.newspaper.NewspaperService
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.stubs.VoiceApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The pages 发现 opens for 陪睡, 泰拉日报 and 客服, driven from the home screen. */
@RunWith(RobolectricTestRunner::class)
class DiscoverPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Resolved from GlobalContext at each use, so it is the same instance the running app reads.
     */
    private val settings get() = GlobalContext.get().get<SettingsRepository>()

    private fun open(entry: String, chatUrl: String) {
        settings.apply {
            putString("provider", "custom")
            putString("custom_url", chatUrl)
            putString("api_key", "key")
        }
        // Stored before launch, so MainActivity reads it when it starts.
        StartupPreferences(RuntimeEnvironment.getApplication()).mode = StartupMode.NEVER
        ActivityScenario.launch(MainActivity::class.java)
        click("发现")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
        click(entry)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Polls for up to 20 seconds until some node contains text, matched as a substring.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sleepModeAnswersATypedLineAloudAndKeepsTheAlarmTime() = ChatApiStandIn().use { standIn ->
        val voice = VoiceApiStandIn()
        val repository = GlobalContext.get().get<ChatRepository>()
        runBlocking { repository.insertOperator(Operator("kaltsit", "凯尔希", voiceName = "kaltsit")) }
        settings.apply {
            // Writes asr_base_url, asr_model_name, tts_base_url and tts_model_name.
            mapOf("asr" to voice.asrUrl, "tts" to voice.ttsUrl).forEach { (kind, url) -> putString("${kind}_base_url", url); putString("${kind}_model_name", "m") }
        }
        // A player whose audio ends at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
        open("陪睡", standIn.chatUrl)
        waitFor("凯尔希在你身边")
        type("睡不着")
        click("说")
        waitFor("凯尔希：收到：")
        // Spoken through the TTS stand-in: she is back at rest and no error was shown.
        waitFor("凯尔希在你身边")
        voice.close()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val session = runBlocking { repository.getOrCreateSession("kaltsit", "凯尔希", "") }
        // Two messages are stored: the typed line and the reply. The echoed reply shows the model
        // received the line behind the 陪睡 prefix.
        assertEquals(listOf("睡不着", "收到：（陪睡中，博士躺在床上）睡不着"), runBlocking { repository.getMessagesSync(session.id) }.map { it.content })

        click("闹钟")
        click("08")
        click("01")
        click("保存")
        waitFor("08:01 叫醒你")
        // Picking 08 and 01 stores the integers 8 and 1.
        assertEquals(listOf(8, 1), listOf(settings.getInt("sleep_alarm_hour", 0), settings.getInt("sleep_alarm_minute", 0)))
    }

    @Test
    fun anEditionIsBoughtWithLmbAndRefusedWhenTheBalanceIsShort() = ChatApiStandIn().use { standIn ->
        settings.putString("newspaper_base_url", "http://127.0.0.1:${standIn.port}/v1")
        open("泰拉日报", standIn.chatUrl)
        waitFor("配置报纸密钥")
        // Read before buying, so the charge can be checked as a difference.
        val balance = settings.lmb
        click("配置报纸密钥")
        click("使用报纸专用密钥")
        type("paper-key")
        click("保存")
        waitFor("购买今日刊")
        click("购买今日刊 · 2 龙门币")
        // Generated from the stand-in's search results, then opened once delivered.
        waitFor("见闻第1则")
        assertEquals(balance - 2, settings.lmb)

        // Set below the price of 2 to force a refusal.
        settings.putInt("lmb", 1)
        val service = NewspaperService.get(RuntimeEnvironment.getApplication(), settings)
        service.purchase(another = true)
        // Calls purchase directly and waits for the service to stop running with an error set.
        rule.waitUntil(20_000) { !service.state.value.running && service.state.value.error.isNotBlank() }
        assertEquals("龙门币不足，需要 2 龙门币", service.state.value.error)
        rule.onNodeWithContentDescription("返回").performClick()
        // After returning, 再买一份 must be disabled.
        rule.onNodeWithText("再买一份").assertIsNotEnabled()
        // Still 1, because a refused purchase charges nothing.
        assertEquals(1, settings.lmb)
    }

    @Test
    fun theSupportChatAnswersAQuestionAndARedPacketIsClaimedOnce() = ChatApiStandIn().use { standIn ->
        settings.putString("support_transcript", """[{"id":1,"role":"assistant","text":"抱歉让您久等","redPacket":88}]""")
        open("客服", standIn.chatUrl)
        val balance = settings.lmb
        click("领取")
        rule.onNodeWithText("已领取").assertExists()
        // onAllNodesWithText matches the whole text by default, so 已领取 does not count and no claim
        // button remains.
        assertEquals(0, rule.onAllNodesWithText("领取").fetchSemanticsNodes().size)
        assertEquals(balance + 88, settings.lmb)

        type("怎么设置 API Key？")
        click("发送")
        waitFor("收到：怎么设置 API Key？")
    }
}
