/*
 * Loads the list of relationships stored for an id through the view model's repository.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Relationship

internal suspend fun OperatorViewModel.getSavedRelationships(id: String): List<Relationship> =
    repository.getRelationships(id)
