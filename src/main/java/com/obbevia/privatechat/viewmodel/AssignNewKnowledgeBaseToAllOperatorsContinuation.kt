package com.obbevia.privatechat.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** assignNewKnowledgeBaseToAllOperators 的挂起状态续体。 */

internal class AssignNewKnowledgeBaseToAllOperatorsContinuation(
    private val model: MainViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var saved0: Any? = null
    var saved1: Any? = null
    var saved2: Any? = null
    var label: Int = 0
    var resultValue: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        resultValue = result
        // Setting the sign bit marks this as a resume of this continuation, not a fresh call.
        label = label or Int.MIN_VALUE
        return model.assignNewKnowledgeBaseToAllOperators(null as String?, this)
    }
}
