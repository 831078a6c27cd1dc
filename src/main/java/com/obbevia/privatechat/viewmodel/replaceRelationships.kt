/*
 * Sends an id's whole relationship list straight to the repository, not through its knowledgeBases
 * part.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Relationship

internal suspend fun OperatorViewModel.replaceRelationships(
    id: String,
    relationships: List<Relationship>
) {
    repository.replaceRelationships(
        id,
        relationships
    )
}
