/*
 * Renders a single-line, full-width outlined field that stores the typed voice name in the
 * caller-owned string state on every change.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun VoiceNameTextField(voiceName: MutableState<String>) {
    // No validation or trimming happens here, so any text, including an empty string, reaches the
    // state unchanged.
    OutlinedTextField(
        value = voiceName.value,
        onValueChange = { voiceName.value = it },
        placeholder = { Text("e.g. en_US-lessac-medium", color = DesignTokens.TextSubtle) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors(),
    )
}
