/*
 * Works out midnight yesterday in Asia/Shanghai time. It records today's date only when the
 * summary for that day is generated successfully.
 */
package com.obbevia.privatechat.viewmodel

import java.util.Calendar
import java.util.TimeZone

/** 生成昨日的记忆摘要，成功后记录当天日期 */
internal suspend fun ChatViewModel.generateDailyIfNeeded(today: String) {
    // 获取昨天零点的时间
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    cal.add(Calendar.DATE, -1)
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    // On failure, dailySummaryDate keeps its previous value.
    if (generateDailySummary(cal.time)) {
        settings.dailySummaryDate = today
    }
}
