/*
 * Shows a full-width, single-line outlined text field for a name, bound to caller-owned string
 * state so that each edit replaces the state's value.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun NewOperatorNameField(
    name: MutableState<String>,
) {
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Оператор сътрудничества") },
        singleLine = true,
        colors = fieldColors(),
    )
}
