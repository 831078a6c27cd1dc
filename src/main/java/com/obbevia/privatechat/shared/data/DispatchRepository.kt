package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.DispatchRecord

/**
 * 派遣记录的读写。
 */
class DispatchRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getDispatch(id: String): DispatchRecord? = io {
        db.dispatchRecordsQueries.getDispatch(id) { id_, taskType, durationHours, budget, netProfit, operatorIds, logChain,
                status, startTime, endTime, totalSegments, segmentInterval, items ->
            DispatchRecord(
                id_, taskType, durationHours.toInt(), budget.toInt(), netProfit.toInt(), operatorIds, logChain, status,
                startTime, endTime, totalSegments.toInt(), segmentInterval, items
            )
        }.executeAsOneOrNull()
    }

    /** 写入派遣记录；同 id 的记录整行替换。 */
    suspend fun insertDispatch(record: DispatchRecord) = io {
        with(record) {
            db.dispatchRecordsQueries.insertDispatch(
                id, taskType, durationHours.toLong(), budget.toLong(), netProfit.toLong(), operatorIds, logChain, status,
                startTime, endTime, totalSegments.toLong(), segmentInterval, items
            )
        }
    }
}
