/*
 * Grants DAILY_LMB at most once per Beijing calendar day, tracked by the ISO date string saved
 * under daily_lmb_date.
 */
package com.obbevia.privatechat.viewmodel

import java.time.LocalDate
import java.time.ZoneId

/** 每日自动获取的龙门币。 */
internal const val DAILY_LMB = 1000

/** 每日自动获取 LMB：按北京时间，每天第一次运行时发放 [DAILY_LMB]，当天再运行不再发放。 */
internal fun MainViewModel.refreshDailyLmb() {
    val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
    if (settings.getString("daily_lmb_date", "") == today) return
    // The date is saved before the coins are added, so a repeat call on the same day returns
    // early.
    settings.putString("daily_lmb_date", today)
    settings.addLmb(DAILY_LMB)
}
