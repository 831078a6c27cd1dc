/*
 * Returns every operator from the repository whose id differs from the given operator's id.
 */
package com.obbevia.privatechat.ui.chat

import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.viewmodel.MainViewModel

internal suspend fun loadImportCandidates(viewModel: MainViewModel, op: Operator): List<Operator> =
    viewModel.repository.getAllOperatorsSync().filter { it.id != op.id }
