package com.obbevia.privatechat.ui.chat.component

import androidx.compose.runtime.Composer
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

/**
 * 重组时以相同参数重新调用 MessageBubble。
 */
internal class MessageBubbleRestartLambda(val message: ChatUiMessage, val showTime: Boolean, val onRecall: (() -> Unit)?, val onRegenerate: (() -> Unit)?, val onContinue: (() -> Unit)?, val onRetry: (() -> Unit)?, val hasLaterFailure: Boolean, val onSenderClick: (String) -> Unit, val onPlay: (ChatUiMessage) -> Unit, val isSpeaking: Boolean, val segmentIndex: Int) : Function2<Composer, Int, Unit> {
    /**
     * Forwards every captured argument unchanged, with only composer and force taken from the
     * caller, so the bubble redraws with the same inputs.
     */
    override fun invoke(composer: Composer, force: Int) {
        return restartMessageBubble(message, showTime, onRecall, onRegenerate, onContinue, onRetry, hasLaterFailure, onSenderClick, onPlay, isSpeaking, segmentIndex, composer, force)
    }
}
