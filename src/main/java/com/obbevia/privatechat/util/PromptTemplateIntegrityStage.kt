/*
 * Binds a ChatRepository to ProblemChecker.promptTemplateIntegrityProbe so it can run as a
 * no-argument suspend String function.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal class PromptTemplateIntegrityStage(
    private val repository: ChatRepository,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.promptTemplateIntegrityProbe(repository)
}
