package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.obbevia.privatechat.ui.theme.ColorKt

@OptIn(ComposeCompilerApi::class)
internal class ChatInputBarMenuFlowRowContent(
    private val onTextChange: (String) -> Unit,
    private val menuItems: (Composer, Int) -> Unit,
    private val tfValueState: MutableState<TextFieldValue>
) : (FlowRowScope, Composer, Int) -> Unit {

    override fun invoke(flowRowScope: FlowRowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C136@6395L331,136@6370L356,142@6751L11:ChatInputBar.kt#pyp70a")
        // Skips only when bit 4 of changed is set, bit 0 is clear, and the composer reports it may
        // skip.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(2012733842, changed, -1, "com.obbevia.privatechat.ui.chat.component.ChatInputBar.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatInputBar.kt:136)")
            }

            // Add Brackets "()" Chip
            val primary = ColorKt.getPrimary()
            composer.startReplaceGroup(1718008720)
            sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            val invalid = composer.changed(onTextChange)
            val textChange = onTextChange
            val state = tfValueState
            // The click lambda is rebuilt only when onTextChange differs or nothing has been
            // cached yet.
            val cached = composer.rememberedValue()
            val onClick: Any?
            if (!invalid && cached !== Composer.Empty) {
                onClick = cached
            } else {
                onClick = { insertBrackets(textChange, state) }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = onClick as () -> Unit
            composer.endReplaceGroup()
            ChatInputBarKt.MenuChip("( )", primary, onClickAction, composer, 6)
            menuItems(composer, 0)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private companion object {
        fun insertBrackets(onTextChange: (String) -> Unit, tfValueState: MutableState<TextFieldValue>) {
            val currentVal = tfValueState.value
            // Only the selection start is used, so a selected range is kept and the brackets go in
            // front of it.
            val cursorPos = currentVal.selection.start
            val text = currentVal.text
            // Inserting at index 1 of "ab" gives "a()b", and the cursor moves to 2, between the
            // brackets.
            val newText = text.substring(0, cursorPos) + "()" + text.substring(cursorPos)
            tfValueState.value = TextFieldValue(newText, TextRange(cursorPos + 1))
            onTextChange(newText)
        }
    }
}
