/*
 * Fetches one operator by id from the view model's repository; the result may be null.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal suspend fun OperatorViewModel.getExistingOperator(id: String): Operator? =
    repository.getOperator(id)
