/*
 * Does the same repository lookup as getExistingOperator: one operator by id, possibly null.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal suspend fun OperatorViewModel.getSavedOperator(id: String): Operator? = repository.getOperator(id)
