/*
 * Binds visionBaseUrl to a TextInput, writing each edit back into the holder the caller passed in.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VisionBaseUrlField(ctx: Context, visionBaseUrl: MutableState<String>) {
    val v = visionBaseUrl.value
    TextInput(v, { visionBaseUrl.value = it }, ctx)
}
