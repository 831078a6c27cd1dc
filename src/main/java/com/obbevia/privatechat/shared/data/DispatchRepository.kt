/*
 * Stores dispatch records in a table that has no progress or result column. On write, the result
 * is appended to the log after a fixed marker. On read, record() splits the log at that marker
 * again and takes progress from the highest numbered segment header. segment() builds the header
 * text that callers append, so its format must stay in step with SEGMENT_MARK. Both the single
 * lookup and the Flow of all dispatches map rows through record().
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.DispatchRecord
import kotlinx.coroutines.flow.Flow

/**
 * 派遣记录的读写。dispatch_records 没有 progress、result 两列：日志里每段进展以“【进展N】”起头，
 * progress 取其中最大的 N；结局或取消说明以“【结果】”起头接在日志之后。
 */
class DispatchRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getDispatch(id: String): DispatchRecord? = io {
        db.dispatchRecordsQueries.getDispatch(id, ::record).executeAsOneOrNull()
    }

    /** 全部派遣，最近开始的在前；每次写入后再发一次。 */
    fun allDispatches(): Flow<List<DispatchRecord>> = db.dispatchRecordsQueries.getAllDispatches(::record).listFlow()

    /** 写入派遣记录；同 id 的记录整行替换。 */
    suspend fun insertDispatch(record: DispatchRecord) = io {
        with(record) {
            // With an empty result only the log is stored. Reading it back gives result "" because
            // substringAfter falls back to its empty default when the marker is absent.
            db.dispatchRecordsQueries.insertDispatch(
                id, taskType, durationHours.toLong(), budget.toLong(), netProfit.toLong(), operatorIds,
                if (result.isEmpty()) logChain else "$logChain$RESULT_MARK$result", status,
                startTime, endTime, totalSegments.toLong(), segmentInterval, items
            )
        }
    }

    companion object {
        private const val RESULT_MARK = "\n\n【结果】"
        /**
         * Multiline mode anchors ^ at every line start, and each segment begins after two
         * newlines, so every header starts a line; at most four digits are read.
         */
        private val SEGMENT_MARK = Regex("(?m)^【进展(\\d{1,4})】")

        /** 第 [round] 段进展接在日志后的样子。 */
        fun segment(round: Int, text: String) = "\n\n【进展$round】$text"

        private fun record(
            id: String, taskType: String, durationHours: Long, budget: Long, netProfit: Long, operatorIds: String, logChain: String,
            status: String, startTime: Long, endTime: Long, totalSegments: Long, segmentInterval: Long, items: String
        ): DispatchRecord {
            // Only text before the first result marker is treated as log, so headers inside a
            // result are never counted.
            val log = logChain.substringBefore(RESULT_MARK)
            // Example: a log with headers for segments 1, 2 and 3, followed by the marker and
            // "ok", gives progress 3 and result "ok"; a log with no headers gives progress 0.
            return DispatchRecord(
                id, taskType, durationHours.toInt(), budget.toInt(), netProfit.toInt(), operatorIds, log, status,
                startTime, endTime, totalSegments.toInt(), segmentInterval, items,
                progress = SEGMENT_MARK.findAll(log).maxOfOrNull { it.groupValues[1].toInt() } ?: 0,
                result = logChain.substringAfter(RESULT_MARK, "")
            )
        }
    }
}
