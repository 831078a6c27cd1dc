/*
 * Renders a single-line, full-width outlined field whose every keystroke replaces the value in the
 * caller-owned string state.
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
internal fun TitleTextField(title: MutableState<String>) {
    // The field displays whatever the state holds, so an empty state shows the example hint
    // instead.
    OutlinedTextField(
        value = title.value,
        onValueChange = { title.value = it },
        placeholder = { Text("e.g. Insurgent Operative", color = DesignTokens.TextSubtle) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors(),
    )
}
