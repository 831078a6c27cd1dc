/*
 * Draws a one-line outlined text field bound to a nickname state owned by the caller. It has the
 * gender field's shape and colors but no placeholder.
 */
package com.obbevia.privatechat.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NicknameField(nickname: MutableState<String>) {
    OutlinedTextField(
        value = nickname.value,
        onValueChange = { nickname.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors()
    )
}
