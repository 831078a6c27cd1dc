package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.State
import com.obbevia.privatechat.shared.model.Operator

/** Resolve group sender avatar URIs for parsed message rows. */
internal fun parsedSenderAvatar(allOperators: State<List<Operator>>): (String) -> String = { sender ->
    senderAvatar(allOperators, sender)
}
