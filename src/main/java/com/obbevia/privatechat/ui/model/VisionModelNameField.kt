/*
 * Binds visionModelName to a TextInput, passing "qwen3-vl-plus" as a fourth argument and writing
 * each edit back to the holder.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VisionModelNameField(ctx: Context, visionModelName: MutableState<String>) {
    val v = visionModelName.value
    TextInput(v, { visionModelName.value = it }, ctx, "qwen3-vl-plus")
}
