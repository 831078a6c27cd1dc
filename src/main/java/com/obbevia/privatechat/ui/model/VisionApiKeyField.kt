/*
 * Binds visionApiKey to a SecretInput, so each edit is written back into the shared state holder.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VisionApiKeyField(ctx: Context, visionApiKey: MutableState<String>) {
    val v = visionApiKey.value
    SecretInput(v, { visionApiKey.value = it }, ctx)
}
