/*
 * Renders a text input bound to a shared model name state, showing its current value and storing
 * each edit back into that state.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VectorModelNameInput(
    private val ctx: Context,
    private val vectorModelName: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val s = vectorModelName.value
        val onValueChange: (String) -> Unit = remember { { v -> vectorModelName.value = v } }
        // The fixed model name goes to TextInput as its fourth argument, beside the value and
        // callback.
        TextInput(s, onValueChange, ctx, "text-embedding-v4")
    }
}
