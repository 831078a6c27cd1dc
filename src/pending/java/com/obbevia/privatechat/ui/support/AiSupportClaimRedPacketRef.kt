package com.obbevia.privatechat.ui.support

import com.obbevia.privatechat.viewmodel.AiSupportViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to claimRedPacket taking one Long id and returning Int, as the "(J)I" descriptor
 * states.
 */
private class AiSupportClaimRedPacketRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        AiSupportViewModel::class.java,
        "claimRedPacket",
        "claimRedPacket(J)I",
        0,
    ),
    Function1<Long, Int> {
    /**
     * A receiver that is not an AiSupportViewModel throws ClassCastException here.
     */
    override fun invoke(id: Long): Int = (this.receiver as AiSupportViewModel).claimRedPacket(id)
}
