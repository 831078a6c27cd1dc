/*
 * Posts one manual moment from a random operator passing getOperatorDynPermission; only when an id
 * comes back are likes, comments and a refresh added.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun MainViewModel.generateOneMomentWithProgress(onProgress: (String, Boolean) -> Unit) {
    try {
        val ops = operators.value.filter { settings.getOperatorDynPermission(it.id) }
        if (ops.isNotEmpty()) {
            val op = ops.random()
            onProgress("发布中...", false)
            val momentId = generateOneForOpSync(op, MomentTriggerType.MANUAL)
            if (momentId != null) {
                generateLikesAndComments(momentId, op)
                refreshMomentsNow()
            }
        }
    } finally {
        // Also runs after exceptions or when no operator qualifies, so progress always ends.
        onProgress("", true)
    }
}
