/*
 * Renders a single-line, full-width outlined field that writes each edit back into the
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
internal fun GenderTextField(gender: MutableState<String>) {
    // The example hint shows only while the field is empty and is never written into the state.
    OutlinedTextField(
        value = gender.value,
        onValueChange = { gender.value = it },
        placeholder = { Text("e.g. male, female, default", color = DesignTokens.TextSubtle) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors(),
    )
}
