/*
 * Runs one voice-call turn end to end. Robolectric's AudioRecord shadow feeds the recorder,
 * VoiceApiStandIn turns the recording into text and speech, ChatApiStandIn answers, and
 * ShadowMediaPlayer finishes playback at once. Settings and operator W are written through Koin
 * before the call screen is shown. AppStateHolder's operator list is refreshed so that
 * VoiceCallRoute("w") can find W. The test then reads the chat session back and expects the heard
 * text and the reply saved in order.
 */
package com.obbevia.privatechat.ui.call

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.navigator.Navigator
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.navigation.VoiceCallRoute
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.stubs.VoiceApiStandIn
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** S4: one turn of a voice call through the ASR/TTS stand-in and the chat stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * substring = false asks for an exact match, so "说话" does not match the longer "请说话" or "说完了".
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = false)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTurnIsHeardAnsweredSpokenAndSavedInTheChat() = ChatApiStandIn().use { chat ->
        VoiceApiStandIn().use { voice ->
            val koin = GlobalContext.get()
            val repo = koin.get<ChatRepository>()
            koin.get<SettingsRepository>().apply {
                mapOf(
                    "provider" to "custom", "custom_url" to chat.chatUrl, "api_key" to "key",
                    "asr_base_url" to voice.asrUrl, "asr_model_name" to "asr",
                    "tts_base_url" to voice.ttsUrl, "tts_model_name" to "speech"
                ).forEach { (key, value) -> putString(key, value) }
            }
            runBlocking {
                repo.insertOperator(Operator("w", "W", voiceName = "w_voice"))
                // The held operator list is refreshed from the database so it includes W.
                koin.get<AppStateHolder>().refreshOperators(repo.getAllOperatorsSync())
            }
            // Recording requires RECORD_AUDIO, which is granted here on the shadowed application.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // A microphone that hears 100 ms of sound per read, and a player whose audio ends at once.
            val microphone = object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(100)
                    return sizeInBytes
                }
            }
            ShadowAudioRecord.setSourceProvider { microphone }
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }

            // The activity's content is replaced with a Navigator holding only the call route.
            rule.runOnUiThread { rule.activity.setContent { Navigator(VoiceCallRoute("w")) } }
            rule.waitUntil(10_000) { shown("说话") }
            rule.onNodeWithText("说话").performClick()
            // Holding for 300 ms gives the recorder time for a few 100 ms reads before "说完了" ends
            // the recording.
            Thread.sleep(300)
            rule.onNodeWithText("说完了").performClick()
            // "请说话" showing again marks the turn as over, with up to 20 s allowed for recognition,
            // the reply and playback.
            rule.waitUntil(20_000) { shown("请说话") }

            // getOrCreateSession for "w" returns the session that the call saved into.
            val session = runBlocking { repo.getOrCreateSession("w", "W", "") }
            val saved = runBlocking { repo.getMessagesSync(session.id) }
            val heard = saved.first().content
            // The recognised text has the form "这是一段N.N秒的语音", with one decimal place, so the exact
            // recorded length does not matter.
            assertTrue(heard, Regex("这是一段\\d+\\.\\d秒的语音").matches(heard))
            // Exactly two messages are saved: the user's heard text, then the reply made of "收到："
            // plus that text.
            assertEquals(listOf(true to heard, false to "收到：$heard"), saved.map { it.isMe to it.content })
        }
    }
}
