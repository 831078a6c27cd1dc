/*
 * Deletes an operator by its id alone; no other Operator field is read.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator

/**
 * Removes a stale operator through [ChatRepository.deleteOperator].
 */
internal suspend fun deleteStaleOperator(repository: ChatRepository, operator: Operator) {
    // Repository failures propagate uncaught.
    repository.deleteOperator(operator.id)
}
