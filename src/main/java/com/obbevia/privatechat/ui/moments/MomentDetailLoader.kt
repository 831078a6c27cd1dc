/*
 * Fetches a moment by its id from the view model's repository, suspending until the lookup
 * returns.
 */
package com.obbevia.privatechat.ui.moments

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.viewmodel.MainViewModel

import kotlinx.coroutines.CoroutineScope

internal class MomentDetailLoader(
    private val viewModel: MainViewModel,
    private val momentId: Long
) {

    /**
     * Returns whatever nullable Moment the repository yields for the stored momentId.
     */
    suspend operator fun invoke(scope: CoroutineScope): Moment? {
        return viewModel.repository.getMoment(momentId)
    }
}
