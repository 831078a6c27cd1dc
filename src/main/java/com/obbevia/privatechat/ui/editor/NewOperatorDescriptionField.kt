/*
 * Shows a full-width outlined text field bound to caller-owned string state, so the caller can
 * read the description at any time.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun NewOperatorDescriptionField(
    description: MutableState<String>,
) {
    // The field shows only what the state holds, so every keystroke must be written back or typing
    // has no effect.
    OutlinedTextField(
        value = description.value,
        onValueChange = { description.value = it },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
        colors = fieldColors(),
    )
}
