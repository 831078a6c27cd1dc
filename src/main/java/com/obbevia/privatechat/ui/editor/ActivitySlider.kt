/*
 * Renders a continuous slider from 0 to 1 that writes every drag straight into the caller-owned
 * float state.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import com.obbevia.privatechat.ui.theme.Blue400

@Composable
internal fun ActivitySlider(activity: MutableFloatState) {
    // No steps are given, so any fraction in the range can be stored.
    Slider(
        value = activity.floatValue,
        onValueChange = { activity.floatValue = it },
        valueRange = 0f..1f,
        colors = SliderDefaults.colors(
            thumbColor = Blue400,
            activeTrackColor = Blue400,
        ),
    )
}
