/*
 * Closes out a cancelled dispatch start, refunding spent budget or else marking a still-generating
 * record cancelled.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun DispatchViewModel.finishStartDispatch(budgetSpent: Boolean, id: String) {
    if (budgetSpent) {
        cancelGeneratingWithRefund(id, "【启动已取消，预算已退还】")
        return
    }
    val dispatch = repository.getDispatch(id) ?: return
    // Only unfinished generating records change; others stay untouched.
    if (dispatch.status == "generating" && dispatch.endTime <= 0L) {
        repository.insertDispatch(dispatch.copy(progress = 0, result = "【启动已取消，未扣除预算】", status = "cancelled", endTime = System.currentTimeMillis()))
    }
}
