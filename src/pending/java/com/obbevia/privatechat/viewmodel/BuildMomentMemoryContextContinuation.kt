package com.obbevia.privatechat.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** buildMomentMemoryContext 的挂起状态续体。 */

internal class BuildMomentMemoryContextContinuation(
    private val model: MainViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    /**
     * These fields keep values across suspensions; label records where to resume.
     */
    var saved0: Any? = null
    var saved1: Any? = null
    var flag0: Boolean = false
    var label: Int = 0
    var resultValue: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        resultValue = result
        // The sign bit marks a resume.
        label = label or Int.MIN_VALUE
        return model.buildMomentMemoryContext(null, false, this)
    }
}
