package com.obbevia.privatechat.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class BuildPrivateGroupContextState(
    private val viewModel: ChatViewModel,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * These fields keep values alive across suspension points.
     */
    var savedValue0: Any? = null

    var savedValue1: Any? = null

    var savedValue2: Any? = null

    var savedValue3: Any? = null

    var savedLong: Long = 0L

    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // The sign bit marks this object as being resumed, while the lower bits keep the step
        // number.
        this.label = this.label or Int.MIN_VALUE
        // The arguments are null because the saved fields carry the state; this object is passed
        // back as the continuation.
        return viewModel.buildPrivateGroupContext(null, null, this)
    }
}
