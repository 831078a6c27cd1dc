/*
 * Forwards only the operator's avatarUri, with the id, to the repository; no other operator fields
 * are passed.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal suspend fun OperatorViewModel.syncOperatorAvatar(
    id: String,
    operator: Operator
) {
    repository.syncOperatorAvatar(id, operator.avatarUri)
}
