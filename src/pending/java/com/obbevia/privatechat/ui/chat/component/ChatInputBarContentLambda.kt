package com.obbevia.privatechat.ui.chat.component

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Hands the captured arguments, the composer and the changed flags on to chatInputBarContent.
class ChatInputBarContentLambda(
    val text: String,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val firstFlag: Boolean,
    val secondText: String,
    val thirdHandler: Function1<*, *>,
    val thirdText: String,
    val firstSlot: Function2<*, *, *>,
    val items: List<*>,
    val fourthHandler: Function1<*, *>,
    val secondSlot: Function2<*, *, *>,
    val state: MutableState<*>,
    val secondFlag: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Any?, Any?) -> Any? {

    /**
     * The casts throw ClassCastException unless the first argument is a Composer and the second an
     * Int. All other values, including the changed and defaults masks, are passed through
     * unchanged.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return ChatInputBarKt.chatInputBarContent(
            text, firstHandler, secondHandler, firstFlag, secondText, thirdHandler, thirdText, firstSlot,
            items, fourthHandler, secondSlot, state, secondFlag, modifier, changed, changed1, defaults,
            o as Composer, o1 as Int
        )
    }
}
