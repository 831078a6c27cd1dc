/*
 * Suspending wrapper that returns the repository's full operator list in one call.
 */
package com.obbevia.privatechat.ui.settings

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator

suspend fun loadAllOperators(repository: ChatRepository): List<Operator> =
    repository.getAllOperatorsSync()
