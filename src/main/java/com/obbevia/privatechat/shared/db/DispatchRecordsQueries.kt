/*
 * Stores and reads dispatch_records rows of thirteen columns. Both reads pass each cursor row
 * through the private row function, which pulls the columns in SELECT order and hands them to the
 * caller's mapper. The two SELECT lists and row must therefore keep the same column order.
 * insertDispatch writes a full record and emits "dispatch_records", the name getDispatch's query
 * and getAllDispatches listen on, so open queries re-read after each insert.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the dispatch_records table.
 */
public class DispatchRecordsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up by id with no LIMIT; the mapper takes the same thirteen parameters as row, just
   * named.
   */
  public fun <T : Any> getDispatch(id: String, mapper: (
    id: String,
    taskType: String,
    durationHours: Long,
    budget: Long,
    netProfit: Long,
    operatorIds: String,
    logChain: String,
    status: String,
    startTime: Long,
    endTime: Long,
    totalSegments: Long,
    segmentInterval: Long,
    items: String,
  ) -> T): Query<T> = GetDispatchQuery(id) { cursor -> row(cursor, mapper) }

  /** Every dispatch, the latest started first. */
  public fun <T : Any> getAllDispatches(mapper: (String, String, Long, Long, Long, String, String, String, Long, Long, Long, Long, String) -> T): Query<T> = Query(1409271316, arrayOf("dispatch_records"), driver, "DispatchRecords.sq", "getAllDispatches", """SELECT dispatch_records.id, dispatch_records.taskType, dispatch_records.durationHours, dispatch_records.budget, dispatch_records.netProfit, dispatch_records.operatorIds, dispatch_records.logChain, dispatch_records.status, dispatch_records.startTime, dispatch_records.endTime, dispatch_records.totalSegments, dispatch_records.segmentInterval, dispatch_records.items FROM dispatch_records ORDER BY startTime DESC""") { cursor -> row(cursor, mapper) }

  /**
   * Cursor indexes 0 to 12 follow the SELECT lists, with strings at 0, 1, 5, 6, 7 and 12 and longs
   * elsewhere. Each read uses !!, so a NULL column throws NullPointerException here.
   */
  private fun <T> row(cursor: SqlCursor, mapper: (String, String, Long, Long, Long, String, String, String, Long, Long, Long, Long, String) -> T): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getLong(2)!!,
    cursor.getLong(3)!!,
    cursor.getLong(4)!!,
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7)!!,
    cursor.getLong(8)!!,
    cursor.getLong(9)!!,
    cursor.getLong(10)!!,
    cursor.getLong(11)!!,
    cursor.getString(12)!!
  )

  public fun insertDispatch(
    id: String,
    taskType: String,
    durationHours: Long,
    budget: Long,
    netProfit: Long,
    operatorIds: String,
    logChain: String,
    status: String,
    startTime: Long,
    endTime: Long,
    totalSegments: Long,
    segmentInterval: Long,
    items: String,
  ) {
    // The same id replaces the whole record.
    driver.execute(-915830071, """
        |INSERT OR REPLACE INTO dispatch_records(id, taskType, durationHours, budget, netProfit, operatorIds, logChain, status, startTime, endTime, totalSegments, segmentInterval, items)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind slots 0 to 12 match the INSERT column list; keeping them in step with row's
          // indexes lets a record read back field for field.
          bindString(0, id)
          bindString(1, taskType)
          bindLong(2, durationHours)
          bindLong(3, budget)
          bindLong(4, netProfit)
          bindString(5, operatorIds)
          bindString(6, logChain)
          bindString(7, status)
          bindLong(8, startTime)
          bindLong(9, endTime)
          bindLong(10, totalSegments)
          bindLong(11, segmentInterval)
          bindString(12, items)
        }
    notifyQueries(-915830071) { emit ->
      emit("dispatch_records")
    }
  }

  /**
   * Binds id on each execution and listens on "dispatch_records", so an insertDispatch for any id
   * makes an observed getDispatch refetch.
   */
  private inner class GetDispatchQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("dispatch_records", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("dispatch_records", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-244294342, """SELECT dispatch_records.id, dispatch_records.taskType, dispatch_records.durationHours, dispatch_records.budget, dispatch_records.netProfit, dispatch_records.operatorIds, dispatch_records.logChain, dispatch_records.status, dispatch_records.startTime, dispatch_records.endTime, dispatch_records.totalSegments, dispatch_records.segmentInterval, dispatch_records.items FROM dispatch_records WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "DispatchRecords.sq:getDispatch"
  }
}
