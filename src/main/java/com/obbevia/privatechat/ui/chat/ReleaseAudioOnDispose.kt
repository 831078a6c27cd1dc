/*
 * Disposable-effect result that, when disposed, releases the local audio controller first and then
 * the TTS player.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController

class ReleaseAudioOnDispose(
    private val audioController: LocalAudioController,
    private val chatTtsPlayer: ChatTtsPlayer
) : DisposableEffectResult {
    override fun dispose() {
        audioController.release()
        chatTtsPlayer.release()
    }
}
