/*
 * Returned from a Compose DisposableEffect, so leaving the group detail screen frees audio
 * playback and clears the current group.
 */
package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.DisposableEffectResult

import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.viewmodel.MainViewModel

/** 退出页面时释放播放资源 + 清空 currentGroup */
class GroupDetailDisposer(
    private val audioController: LocalAudioController,
    private val chatTtsPlayer: ChatTtsPlayer,
    private val viewModel: MainViewModel,
) : DisposableEffectResult {
    /**
     * Releases both audio players first, then clears the view model's current group.
     */
    override fun dispose() {
        audioController.release()
        chatTtsPlayer.release()
        viewModel.clearCurrentGroup()
    }
}
