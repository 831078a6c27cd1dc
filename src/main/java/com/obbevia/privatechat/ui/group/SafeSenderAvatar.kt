package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.State
import com.obbevia.privatechat.shared.model.Operator

/** Resolve group sender avatar URIs in the fallback parser. */
internal fun safeSenderAvatar(allOperators: State<List<Operator>>): (String) -> String = { sender ->
    senderAvatar(allOperators, sender)
}
