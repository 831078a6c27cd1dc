/*
 * Records once-per-day deliveries in a status table, so that a job that is retried or run more
 * than once completes each delivery a single time. writePlan registers the day's items together
 * with a plan row. claim moves an item to running unless it has already succeeded or another claim
 * is still fresh. The caller then finishes with markSucceeded, or with release to put the item
 * back to pending. A running row whose updatedAt is at or before staleBefore counts as abandoned
 * and can be claimed again.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase

/**
 * 每日内容计划的投递记录（daily_deliveries）：状态 pending / running / succeeded，每项投递只完成一次。
 * 计划本身也记一行（succeeded），有了它就说明当天的计划已经写过。
 */
class DailyDeliveryRepository internal constructor(private val db: RhodesDatabase) {
    private val queries = db.dailyDeliveriesQueries

    suspend fun exists(deliveryId: String): Boolean = io { queries.getDelivery(deliveryId).executeAsOneOrNull() != null }

    /**
     * 写入一天的计划：计划行 [planId] 已存在时什么也不写，返回 false；否则清掉以往各天的记录，
     * 登记各项投递（pending）与计划行。
     */
    suspend fun writePlan(planId: String, deliveryIds: List<String>, now: Long): Boolean = io {
        db.transactionWithResult {
            if (queries.getDelivery(planId).executeAsOneOrNull() != null) return@transactionWithResult false
            // Wiping the whole table keeps only the current day's rows; this line is reached only
            // when planId is new.
            queries.deleteAllDailyDeliveries()
            (deliveryIds + planId).forEach { queries.insertDeliveryIfAbsent(it, now) }
            // Marking the plan row succeeded makes a second writePlan with the same id return
            // false at the check above.
            queries.markDeliverySucceeded(now, planId)
            true
        }
    }

    /** 领取一项投递并记为 running；已完成、或别处在 [staleBefore] 之后领取（仍在执行）时为 false。 */
    suspend fun claim(deliveryId: String, now: Long, staleBefore: Long): Boolean = io {
        db.transactionWithResult {
            // Inserting first lets an item that is not in the plan still be claimed; the read and
            // the status change share one transaction.
            queries.insertDeliveryIfAbsent(deliveryId, now)
            val row = queries.getDelivery(deliveryId).executeAsOne()
            // Example: with staleBefore = now - 600000, a row running since now - 60000 is still
            // taken, while one running since now - 900000 is reclaimed.
            val taken = row.status == "succeeded" || (row.status == "running" && row.updatedAt > staleBefore)
            if (!taken) queries.markDeliveryRunning(now, deliveryId)
            !taken
        }
    }

    suspend fun markSucceeded(deliveryId: String, now: Long) = io { queries.markDeliverySucceeded(now, deliveryId) }

    /** 没有完成的投递退回 pending，可以再次领取。 */
    suspend fun release(deliveryId: String, now: Long) = io { queries.markDeliveryPending(now, deliveryId) }
}
