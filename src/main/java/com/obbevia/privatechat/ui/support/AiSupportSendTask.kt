/*
 * Sends one question with an optional image, which is converted on the IO dispatcher, and keeps
 * preparingImage true for the whole call.
 */
package com.obbevia.privatechat.ui.support

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.viewmodel.AiSupportViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AiSupportSendTask(
    val imageUri: String,
    val viewModel: AiSupportViewModel,
    val question: String,
    val preparingImage: MutableState<Boolean>,
    val pendingImageUri: MutableState<String>,
    val input: MutableState<String>,
) {
    suspend fun send() {
        this.preparingImage.value = true
        try {
            val imageForModel: String? =
                if (this.imageUri.isBlank()) {
                    null
                } else {
                    withContext(
                        context = Dispatchers.IO,
                        block = { MainActivity.imageForModel(this@AiSupportSendTask.imageUri) },
                    )
                }
            if (this.viewModel.ask(this.question, this.imageUri, imageForModel)) {
                // Fields are cleared only when ask returns true and they still hold the sent
                // values, so a new draft entered while awaiting survives.
                if (this.pendingImageUri.value == this.imageUri) {
                    this.pendingImageUri.value = ""
                }
                if (this.input.value == this.question) {
                    this.input.value = ""
                }
            }
        } finally {
            // Resets the flag even when ask or the image conversion throws or the coroutine is
            // cancelled.
            this.preparingImage.value = false
        }
    }
}
