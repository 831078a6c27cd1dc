/*
 * Generates today's moments up to the daily target, keyed by the Beijing-time date. It then prunes
 * each operator's moment count from seven days back. The shared autoGenerating flag is reset
 * however the run ends.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.util.DebugLogger
import java.util.Date

/** 按每日目标数量自动生成今日朋友圈动态，结束时复位 autoGenerating 标记。 */

internal suspend fun MainViewModel.autoGenerateTodayMoments() {
    try {
        val todayKey = beijingSdf("yyyyMMdd").format(Date())
        val target = settings.dailyMomentTarget
        val effectiveDynCount = operators.value.count { op -> settings.getOperatorDynPermission(op.id) }
        DebugLogger.log("MomentGen", "调用 generateAllMoments target=$target dateKey=$todayKey")
        // A target of zero or less skips both generation and pruning.
        if (target > 0) {
            this.generateAllMoments(target, dateKey = todayKey) {}
            // 清理7天前那一天的朋友圈计数记录
            val cutoffKey = beijingSdf("yyyyMMdd").format(Date(System.currentTimeMillis() - 7L * 86400000L))
            for (op in operators.value) { settings.removeMomentCount(op.id, cutoffKey) }
        }
    } finally {
        // Because this is in finally, a failed or cancelled generation still resets the flag.
        MainViewModel.autoGenerating.set(false)
        DebugLogger.log("MomentGen", "autoGenerating=false")
    }
}
