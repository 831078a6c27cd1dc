package com.obbevia.privatechat.ui.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 聊天里的时间：今天只写时刻，昨天写“昨天”，今年写月日，更早的带上年份。 */
fun formatChatTime(timestamp: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    val now = Calendar.getInstance()
    val days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
    val pattern = when {
        now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "yyyy年M月d日 HH:mm"
        days == 0 -> "HH:mm"
        days == 1 -> "昨天 HH:mm"
        else -> "M月d日 HH:mm"
    }
    return SimpleDateFormat(pattern, Locale.CHINA).format(Date(timestamp))
}
