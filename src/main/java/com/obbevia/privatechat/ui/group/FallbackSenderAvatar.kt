package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.State
import com.obbevia.privatechat.shared.model.Operator

/** Resolve group sender avatar URIs for fallback message rows. */
internal fun fallbackSenderAvatar(allOperators: State<List<Operator>>): (String) -> String = { sender ->
    senderAvatar(allOperators, sender)
}
