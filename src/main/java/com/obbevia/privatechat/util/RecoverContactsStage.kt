package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder

/** Database-lane stage: runs [ProblemChecker.recoverContacts] with the repository and app state. */
internal class RecoverContactsStage(
    private val repository: ChatRepository,
    private val holder: AppStateHolder
) : suspend () -> String {
    /**
     * Both dependencies are bound at construction, so each call passes the same repository and
     * holder again.
     */
    override suspend operator fun invoke(): String = ProblemChecker.recoverContacts(repository, holder)
}
