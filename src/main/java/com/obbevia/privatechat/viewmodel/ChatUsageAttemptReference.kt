/*
 * Returns the usage summary's recordAttempt as a function bound to that instance.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.viewmodel.shared.SharedUtils

private fun chatUsageAttemptReference(
    usage: SharedUtils.ChatUsageSummary
): () -> Unit {
    return usage::recordAttempt
}
