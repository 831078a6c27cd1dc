/*
 * Reads and writes the gift_records table through an SQLDelight SqlDriver. Reads return Query
 * objects that run their SQL each time they execute. Cursor columns 0–5 become row values through
 * a caller-supplied mapper, or directly as Gift_records. Each write runs its statement and then
 * calls notifyQueries with "gift_records", so queries listening on that table can re-run. Both
 * reads list the newest createdAt first, and rows with equal createdAt come out highest id first.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class GiftRecordsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a NULL in any column of a returned row throws
   * NullPointerException while mapping.
   */
  public fun <T : Any> getByOperator(operatorId: String, mapper: (
    id: Long,
    operatorId: String,
    imageUri: String,
    giftName: String,
    senderName: String,
    createdAt: Long,
  ) -> T): Query<T> = GetByOperatorQuery(operatorId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * The lambda parameter is named operatorId_ so it does not shadow the operatorId argument.
   */
  public fun getByOperator(operatorId: String): Query<Gift_records> = getByOperator(operatorId) {
      id, operatorId_, imageUri, giftName, senderName, createdAt ->
    Gift_records(
      id,
      operatorId_,
      imageUri,
      giftName,
      senderName,
      createdAt
    )
  }

  /**
   * Takes no arguments, so a plain Query built from the fixed SQL and the gift_records key is
   * enough, with no dedicated subclass.
   */
  public fun <T : Any> getAllGifts(mapper: (
    id: Long,
    operatorId: String,
    imageUri: String,
    giftName: String,
    senderName: String,
    createdAt: Long,
  ) -> T): Query<T> = Query(1_015_891_942, arrayOf("gift_records"), driver, "GiftRecords.sq",
      "getAllGifts",
      "SELECT gift_records.id, gift_records.operatorId, gift_records.imageUri, gift_records.giftName, gift_records.senderName, gift_records.createdAt FROM gift_records ORDER BY createdAt DESC, id DESC")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Same rows and order as the mapper overload, built as Gift_records.
   */
  public fun getAllGifts(): Query<Gift_records> = getAllGifts { id, operatorId, imageUri, giftName,
      senderName, createdAt ->
    Gift_records(
      id,
      operatorId,
      imageUri,
      giftName,
      senderName,
      createdAt
    )
  }

  /**
   * id is nullable and bound as given, so a null id binds SQL NULL for that column.
   */
  public fun insert(
    id: Long?,
    operatorId: String,
    imageUri: String,
    giftName: String,
    senderName: String,
    createdAt: Long,
  ) {
    // The 6 is the placeholder count and must match the six ? in the VALUES list.
    driver.execute(84_815_787,
        """
        |INSERT INTO gift_records(id, operatorId, imageUri, giftName, senderName, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indexes are zero-based and follow the column order of the INSERT list.
          bindLong(0, id)
          bindString(1, operatorId)
          bindString(2, imageUri)
          bindString(3, giftName)
          bindString(4, senderName)
          bindLong(5, createdAt)
        }
    // Runs after the statement, so listeners on gift_records re-read and see the new row.
    notifyQueries(84_815_787) { emit ->
      emit("gift_records")
    }
  }

  /**
   * An absent id deletes nothing, but listeners are still notified.
   */
  public fun delete(id: Long) {
    driver.execute(-66_850_147,
        """DELETE FROM gift_records WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-66_850_147) { emit ->
      emit("gift_records")
    }
  }

  /**
   * Removes all gifts for one operator, and notifies listeners even when no row matched.
   */
  public fun deleteByOperator(operatorId: String) {
    driver.execute(-1_966_391_144,
        """DELETE FROM gift_records WHERE operatorId = ?""", 1) {
          bindString(0, operatorId)
        }
    notifyQueries(-1_966_391_144) { emit ->
      emit("gift_records")
    }
  }

  /**
   * Empties the table. With zero parameters, no binder lambda is passed.
   */
  public fun deleteAllGifts() {
    driver.execute(1_436_326_367, """DELETE FROM gift_records""", 0)
    notifyQueries(1_436_326_367) { emit ->
      emit("gift_records")
    }
  }

  /**
   * Keeps operatorId so each execution binds it, and registers listeners under the same
   * gift_records key that the writes notify.
   */
  private inner class GetByOperatorQuery<out T : Any>(
    public val operatorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("gift_records", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("gift_records", listener = listener)
    }

    /**
     * Runs the filtered SELECT anew on each execution, passing the caller's cursor mapper to the
     * driver.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_018_019_551,
        """SELECT gift_records.id, gift_records.operatorId, gift_records.imageUri, gift_records.giftName, gift_records.senderName, gift_records.createdAt FROM gift_records WHERE operatorId = ? ORDER BY createdAt DESC, id DESC""",
        mapper, 1) {
      bindString(0, operatorId)
    }

    override fun toString(): String = "GiftRecords.sq:getByOperator"
  }
}
