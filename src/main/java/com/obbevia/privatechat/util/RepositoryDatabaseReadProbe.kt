package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/**
 * Runs the database read probe through the chat repository.
 */
internal class RepositoryDatabaseReadProbe(
    private val repository: ChatRepository,
) {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.repositoryDatabaseReadProbe(repository)
}
