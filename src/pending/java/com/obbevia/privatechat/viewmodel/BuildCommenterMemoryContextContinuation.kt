package com.obbevia.privatechat.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** buildCommenterMemoryContext 的挂起状态续体。 */

internal class BuildCommenterMemoryContextContinuation(
    private val model: MainViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var resultValue: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        resultValue = result
        // The high bit marks the call as a resume rather than a first entry.
        label = label or Int.MIN_VALUE
        return model.buildCommenterMemoryContext(null as String?, null as String?, null as String?, false, this)
    }
}
