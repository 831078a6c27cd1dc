/*
 * Forwards the given name and id unchanged to the repository's syncOperatorName.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun OperatorViewModel.syncOperatorName(
    id: String,
    cleanName: String
) {
    repository.syncOperatorName(id, cleanName)
}
