/*
 * Renders a secret input bound to a shared string state, reading the current key on each
 * composition and writing every edit back into it.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VectorApiKeyInput(
    private val ctx: Context,
    private val vectorApiKey: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val s = vectorApiKey.value
        // remember keeps one lambda across recompositions, so SecretInput gets a stable callback.
        val onValueChange: (String) -> Unit = remember { { v -> vectorApiKey.value = v } }
        SecretInput(s, onValueChange, ctx)
    }
}
