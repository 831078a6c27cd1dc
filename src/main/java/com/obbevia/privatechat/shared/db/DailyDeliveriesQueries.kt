/*
 * Tracks one status row per delivery in the daily_deliveries table. insertDeliveryIfAbsent creates
 * a 'pending' row, and the mark methods move that row between 'running', 'succeeded' and 'pending'
 * while setting updatedAt. After each write, listeners on daily_deliveries are notified, so a
 * getDelivery query with a registered listener is told to re-run. getDelivery reads status and
 * updatedAt through GetDeliveryQuery and maps them with the caller's lambda or into GetDelivery.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DailyDeliveriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, matching the SELECT order: 0 is status and 1 is updatedAt. The
   * !! fails if either value comes back null.
   */
  public fun <T : Any> getDelivery(deliveryId: String, mapper: (status: String, updatedAt: Long) -> T): Query<T> =
      GetDeliveryQuery(deliveryId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun getDelivery(deliveryId: String): Query<GetDelivery> = getDelivery(deliveryId) { status, updatedAt ->
    GetDelivery(
      status,
      updatedAt
    )
  }

  /**
   * If the insert conflicts, OR IGNORE skips it, so an existing row keeps its status and updatedAt
   * instead of being reset to 'pending'.
   */
  public fun insertDeliveryIfAbsent(deliveryId: String, updatedAt: Long) {
    driver.execute(1_292_860_910,
        """INSERT OR IGNORE INTO daily_deliveries(deliveryId, status, updatedAt) VALUES (?, 'pending', ?)""",
        2) {
          bindString(0, deliveryId)
          bindLong(1, updatedAt)
        }
    notifyQueries(1_292_860_910) { emit ->
      emit("daily_deliveries")
    }
  }

  /**
   * If no row has this deliveryId, the update changes nothing and raises no error, but listeners
   * are still notified.
   */
  public fun markDeliveryRunning(updatedAt: Long, deliveryId: String) {
    driver.execute(-445_200_845,
        """UPDATE daily_deliveries SET status = 'running', updatedAt = ? WHERE deliveryId = ?""",
        2) {
          bindLong(0, updatedAt)
          bindString(1, deliveryId)
        }
    notifyQueries(-445_200_845) { emit ->
      emit("daily_deliveries")
    }
  }

  public fun markDeliverySucceeded(updatedAt: Long, deliveryId: String) {
    driver.execute(-1_640_225_323,
        """UPDATE daily_deliveries SET status = 'succeeded', updatedAt = ? WHERE deliveryId = ?""",
        2) {
          bindLong(0, updatedAt)
          bindString(1, deliveryId)
        }
    notifyQueries(-1_640_225_323) { emit ->
      emit("daily_deliveries")
    }
  }

  public fun markDeliveryPending(updatedAt: Long, deliveryId: String) {
    driver.execute(1_616_394_763,
        """UPDATE daily_deliveries SET status = 'pending', updatedAt = ? WHERE deliveryId = ?""",
        2) {
          bindLong(0, updatedAt)
          bindString(1, deliveryId)
        }
    notifyQueries(1_616_394_763) { emit ->
      emit("daily_deliveries")
    }
  }

  /**
   * This clears every row, and any existing getDelivery query is notified so it can re-read.
   */
  public fun deleteAllDailyDeliveries() {
    driver.execute(1_400_235_840, """DELETE FROM daily_deliveries""", 0)
    notifyQueries(1_400_235_840) { emit ->
      emit("daily_deliveries")
    }
  }

  /**
   * The listener is registered on the whole table name, so a write to any row, not only this
   * deliveryId, tells the query to re-run.
   */
  private inner class GetDeliveryQuery<out T : Any>(
    public val deliveryId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("daily_deliveries", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("daily_deliveries", listener = listener)
    }

    /**
     * Each execution binds deliveryId as the only parameter, so every run reads the current row
     * again.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_573_326_849,
        """SELECT status, updatedAt FROM daily_deliveries WHERE deliveryId = ?""", mapper, 1) {
      bindString(0, deliveryId)
    }

    override fun toString(): String = "DailyDeliveries.sq:getDelivery"
  }
}
