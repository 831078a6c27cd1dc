/*
 * Shows a full-width, single-line outlined text field for a title, bound to caller-owned string
 * state so that each edit replaces the state's value.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun NewOperatorTitleField(
    title: MutableState<String>,
) {
    OutlinedTextField(
        value = title.value,
        onValueChange = { title.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        colors = fieldColors(),
    )
}
