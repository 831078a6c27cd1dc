/*
 * Returns the usage summary's record as a bound function that takes a call result.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.viewmodel.shared.SharedUtils

private fun chatUsageRecordReference(
    usage: SharedUtils.ChatUsageSummary
): (SharedUtils.ChatCallResult) -> Unit {
    return usage::record
}
