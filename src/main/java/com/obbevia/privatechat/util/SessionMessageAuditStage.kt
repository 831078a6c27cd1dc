/*
 * Binds the repository so ProblemChecker.sessionMessageAudit runs as a no-argument suspend
 * function; every invoke call reruns the audit.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/** Database-lane stage: runs [ProblemChecker.sessionMessageAudit] against [repository]. */
internal class SessionMessageAuditStage(private val repository: ChatRepository) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.sessionMessageAudit(repository)
}
