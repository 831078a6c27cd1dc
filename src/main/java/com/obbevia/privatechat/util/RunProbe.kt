package com.obbevia.privatechat.util

import kotlin.jvm.internal.Ref

/**
 * Run one probe lane, recording its value and any throwable as data.
 */
internal suspend fun runProbe(
    block: suspend () -> Any?,
    value: Ref.ObjectRef<Any?>,
    failure: Ref.ObjectRef<Throwable?>,
) {
    // Exactly one ref is written; the other keeps whatever it held before.
    runCatching { block() }
        .onSuccess { value.element = it }
        .onFailure { failure.element = it }
}
