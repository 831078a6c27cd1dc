package com.obbevia.privatechat.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obbevia.privatechat.shared.settings.AgentProfile
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.AiSupportMessage
import com.obbevia.privatechat.viewmodel.AiSupportViewModel

/**
 * Draws the greeting bubble for the support list, with red packet claiming and draft restore wired
 * to the view model and screen state.
 */
private class AiSupportGreetingItem(
    val viewModel: AiSupportViewModel,
    val settings: SettingsRepository,
    val input: MutableState<String>,
    val currentAgent: State<AgentProfile>,
    val pendingImageUri: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C131@7013L25,132@7088L107,123@6592L629:AiSupportScreen.kt#oclefk")
        // Skips the whole body when the change flags report nothing new and the composer allows
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    710330761,
                    changed,
                    -1,
                    "com.obbevia.privatechat.ui.support.AiSupportScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiSupportScreen.kt:123)",
                )
            }
            // The greeting is not a stored message. The id -1L keeps it apart from stored ones,
            // and its text is read from the view model on each run.
            val message = AiSupportMessage(
                id = -1L,
                role = "assistant",
                text = this.viewModel.greeting(),
            )
            // Remembered reference to claimRedPacket, renewed when the view model instance changes
            composer.startReplaceGroup(1542514441)
            sourceInformation(composer, "CC(remember):AiSupportScreen.kt#9igjgp")
            // A new view model instance must not be served by a reference bound to the old one.
            val claimChanged = composer.changedInstance(this.viewModel)
            val rememberedClaim = composer.rememberedValue()
            val onClaimRedPacket =
                if (!claimChanged && rememberedClaim !== Composer.Empty) {
                    rememberedClaim
                } else {
                    val reference = this.viewModel::claimRedPacket
                    composer.updateRememberedValue(reference)
                    reference
                }
            composer.endReplaceGroup()
            // Remembered draft restorer, renewed when the view model or the input state changes
            composer.startReplaceGroup(1542516923)
            sourceInformation(composer, "CC(remember):AiSupportScreen.kt#9igjgp")
            // The input state is a key too, because the lambda writes into it and must not write
            // into a replaced state.
            val restoreChanged = composer.changedInstance(this.viewModel) or composer.changed(this.input)
            val rememberedRestore = composer.rememberedValue()
            val onRestoreDraft =
                if (!restoreChanged && rememberedRestore !== Composer.Empty) {
                    rememberedRestore
                } else {
                    val restore: (Long) -> Unit = { id ->
                        this.viewModel.failedQuestionDraft(id)?.let { (question, imageUri) ->
                            this@AiSupportGreetingItem.input.value = question
                            this@AiSupportGreetingItem.pendingImageUri.value = imageUri
                        }
                    }
                    composer.updateRememberedValue(restore)
                    restore
                }
            composer.endReplaceGroup()
            SupportBubble(
                msg = message,
                agent = this.currentAgent.value,
                userAvatarUri = this.settings.userAvatarUri,
                onClaimRedPacket = onClaimRedPacket as (Long) -> Int,
                onRestoreDraft = onRestoreDraft as (Long) -> Unit,
                composer = composer,
                changed = AgentProfile.`$stable` shl 3,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
