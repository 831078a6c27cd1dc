/*
 * Gives prompt-building code the remaining prompt time in milliseconds as a no-argument function
 * by delegating to remainingPromptBudgetMs.
 */
package com.obbevia.privatechat.viewmodel

import kotlin.jvm.internal.Ref

internal class BuildApiMessagesPublicMemoryBudget(
    private val optionalContextStartedAtMs: Ref.LongRef,
    private val promptStartedAt: Long
) : () -> Long {
    override fun invoke(): Long {
        return remainingPromptBudgetMs(optionalContextStartedAtMs, promptStartedAt)
    }
}
