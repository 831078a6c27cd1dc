/*
 * Frees the tone generator when the Compose effect is disposed; null is skipped.
 */
package com.obbevia.privatechat.ui.startup

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneReleaseDisposable(private val tone: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        tone?.release()
    }
}
