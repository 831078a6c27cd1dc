/*
 * Edits a bio state owned by the caller through the shared fullscreen field, so every change goes
 * straight back into that state.
 */
package com.obbevia.privatechat.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.obbevia.privatechat.ui.common.FullscreenTextField

@Composable
internal fun BioField(bio: MutableState<String>) {
    FullscreenTextField(
        title = "个人简介",
        value = bio.value,
        onValueChange = { bio.value = it },
        minHeight = 100.dp,
        placeholder = "写下你的身份、背景、性格或和干员们的关系..."
    )
}
