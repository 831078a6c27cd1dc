package com.obbevia.privatechat.ui.settings

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator

/**
 * Does not switch dispatcher, unlike importOperatorCard. The caller chooses the thread for this
 * synchronous read.
 */
internal suspend fun loadAllOperators(repository: ChatRepository): List<Operator> {
    return repository.getAllOperatorsSync()
}
