/*
 * Shows testVoiceId in a TextInput and writes each edit straight back into that state holder.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TestVoiceField(ctx: Context, testVoiceId: MutableState<String>) {
    val v = testVoiceId.value
    TextInput(v, { testVoiceId.value = it }, ctx)
}
