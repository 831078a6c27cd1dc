package com.obbevia.privatechat.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obbevia.privatechat.viewmodel.AiSupportMessage

private class AiSupportLoadMoreItem(
    val messages: State<List<AiSupportMessage>>,
    val visibleCount: MutableState<Int>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C139@7556L23,139@7535L81:AiSupportScreen.kt#oclefk")
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1377447520,
                    changed,
                    -1,
                    "com.obbevia.privatechat.ui.support.AiSupportScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiSupportScreen.kt:139)",
                )
            }
            // The button shows only while messages are hidden. With 250 messages and 100 visible,
            // one click gives 200 and a second gives 300, which hides it.
            if (messages.value.size > visibleCount.value) {
                composer.startReplaceGroup(1542531815)
                sourceInformation(composer, "CC(remember):AiSupportScreen.kt#9igjgp")
                // Shows 100 more messages per click
                val onClick =
                    composer.rememberedValue()
                        .let {
                            // Created once with no keys, so later runs reuse the first lambda and
                            // the state object it captured.
                            if (it === Composer.Companion.Empty) {
                                val value = { visibleCount.value += 100 }
                                composer.updateRememberedValue(value)
                                value
                            } else {
                                it
                            }
                        }
                composer.endReplaceGroup()
                TextButton(
                    onClick = onClick as () -> Unit,
                    content = `ComposableSingletons$AiSupportScreenKt`.`lambda-4`,
                    composer = composer,
                    changed = 805306374,
                    defaultsChanged = 510,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
