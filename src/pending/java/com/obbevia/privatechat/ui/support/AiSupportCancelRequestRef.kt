package com.obbevia.privatechat.ui.support

import com.obbevia.privatechat.viewmodel.AiSupportViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to cancelRequest with no arguments, so it can be passed as a plain callback.
 */
private class AiSupportCancelRequestRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AiSupportViewModel::class.java,
        "cancelRequest",
        "cancelRequest()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AiSupportViewModel).cancelRequest()
    }
}
