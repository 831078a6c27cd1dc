/*
 * Delegates straight to the repository with the operator id unchanged.
 */
package com.obbevia.privatechat.viewmodel

/** 清空指定干员的全部礼物墙记录。 */

suspend fun MainViewModel.clearGiftWallForOperator(operatorId: String) {
    repository.deleteGiftsByOperator(operatorId)
}
