/*
 * Renders a slider that writes the chosen volume into the caller-owned float state, limited to 0.2
 * through 1.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import com.obbevia.privatechat.ui.theme.Blue400

@Composable
internal fun VoiceVolumeSlider(voiceVolume: MutableFloatState) {
    // Fifteen steps give 17 stops spaced 0.05 apart: 0.2, 0.25, 0.3 and so on up to 1.0.
    Slider(
        value = voiceVolume.floatValue,
        onValueChange = { voiceVolume.floatValue = it },
        valueRange = 0.2f..1f,
        steps = 15,
        colors = SliderDefaults.colors(
            thumbColor = Blue400,
            activeTrackColor = Blue400,
        ),
    )
}
