/*
 * Draws a one-line outlined text field bound to a gender state owned by the caller. Each edit
 * replaces the whole value. The placeholder shows sample entries while the field is empty.
 */
package com.obbevia.privatechat.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GenderField(gender: MutableState<String>) {
    OutlinedTextField(
        value = gender.value,
        onValueChange = { gender.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        placeholder = { Text("如：黑 / 白 / 萌") },
        colors = fieldColors()
    )
}
