/*
 * Wraps SQL statements over the diaries table. getDiaryById returns an observable Query that
 * re-reads whenever a write here emits "diaries". getAllDiaries and getLastInsertedDiaryId return
 * ExecutableQuery objects, which run once per call and get no change notices. insertDiary leaves
 * id to the database, and getLastInsertedDiaryId recovers it afterward on the same connection.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the diaries table.
 */
public class DiariesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Binds the Long id and reads seven columns with !!, so a NULL in any column throws
   * NullPointerException during mapping.
   */
  public fun <T : Any> getDiaryById(id: Long, mapper: (
    id: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    date: String,
    version: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetDiaryByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Every diary, newest first.
   */
  public fun <T : Any> getAllDiaries(mapper: (
    id: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    date: String,
    version: Long,
    createdAt: Long,
  ) -> T): ExecutableQuery<T> = Query(1638807512, driver, "Diaries.sq", "getAllDiaries",
      "SELECT id, operatorId, operatorName, content, date, version, createdAt FROM diaries ORDER BY createdAt DESC, id DESC") { cursor ->
    mapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!,
        cursor.getLong(5)!!, cursor.getLong(6)!!)
  }

  /**
   * The id of the last insert on this connection; run it in the same transaction as insertDiary.
   */
  public fun getLastInsertedDiaryId(): ExecutableQuery<Long> = Query(-2081139457, driver, "Diaries.sq",
      "getLastInsertedDiaryId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A plain INSERT with no id, so the database picks it, and each call adds a row even for
   * identical values.
   */
  public fun insertDiary(
    operatorId: String,
    operatorName: String,
    content: String,
    date: String,
    version: Long,
    createdAt: Long,
  ) {
    driver.execute(-1571716229, """
        |INSERT INTO diaries(operatorId, operatorName, content, date, version, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, operatorId)
          bindString(1, operatorName)
          bindString(2, content)
          bindString(3, date)
          bindLong(4, version)
          bindLong(5, createdAt)
        }
    notifyQueries(-1571716229) { emit ->
      emit("diaries")
    }
  }

  public fun deleteDiariesBefore(createdAt: Long) {
    // The comparison is strict less-than: with a cutoff of 1000, a diary at createdAt 999 is
    // deleted and one at exactly 1000 is kept.
    driver.execute(1241087110, """DELETE FROM diaries WHERE createdAt < ?""", 1) {
          bindLong(0, createdAt)
        }
    notifyQueries(1241087110) { emit ->
      emit("diaries")
    }
  }

  /**
   * Listeners register on "diaries", the name both insertDiary and deleteDiariesBefore emit, so
   * either write re-runs this lookup.
   */
  private inner class GetDiaryByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("diaries", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("diaries", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-281419090, """SELECT diaries.id, diaries.operatorId, diaries.operatorName, diaries.content, diaries.date, diaries.version, diaries.createdAt FROM diaries WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Diaries.sq:getDiaryById"
  }
}
