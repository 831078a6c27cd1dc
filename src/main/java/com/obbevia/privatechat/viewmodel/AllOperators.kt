/*
 * Returns the operator list from the view model's repository, fetched in one suspending call.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal class AllOperators(
    private val viewModel: GroupChatViewModel
) {
    suspend operator fun invoke(): List<Operator> =
        viewModel.repository.getAllOperatorsSync()
}
