/*
 * Stores memory rows per session and type and reads back the newest one. insertMemory only adds
 * rows, so earlier rows of the same session and type stay until deleteMemoriesByType or
 * deleteExpiredMemories removes them. getLatestMemory then picks the newest by createdAt. Every
 * write emits "memories", the name the latest-memory query listens on.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the memories table (short-term, daily and long-term summaries).
 */
public class MemoriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one row: the one with the largest createdAt, with ties going to the larger id.
   * For example, rows with createdAt 500 and ids 7 and 9 give id 9.
   */
  public fun <T : Any> getLatestMemory(sessionId: String, type: String, mapper: (
    id: Long,
    sessionId: String,
    operatorId: String,
    type: String,
    content: String,
    keywords: String,
    preferences: String,
    taboos: String,
    createdAt: Long,
    expiresAt: Long,
  ) -> T): Query<T> = GetLatestMemoryQuery(sessionId, type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * id is not bound, so the database assigns it; each call adds a row even when one with the same
   * session and type already exists.
   */
  public fun insertMemory(
    sessionId: String,
    operatorId: String,
    type: String,
    content: String,
    keywords: String,
    preferences: String,
    taboos: String,
    createdAt: Long,
    expiresAt: Long,
  ) {
    driver.execute(-564615609, """
        |INSERT INTO memories(sessionId, operatorId, type, content, keywords, preferences, taboos, createdAt, expiresAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, sessionId)
          bindString(1, operatorId)
          bindString(2, type)
          bindString(3, content)
          bindString(4, keywords)
          bindString(5, preferences)
          bindString(6, taboos)
          bindLong(7, createdAt)
          bindLong(8, expiresAt)
        }
    notifyQueries(-564615609) { emit ->
      emit("memories")
    }
  }

  public fun deleteMemoriesByType(sessionId: String, type: String) {
    driver.execute(-706773720, """DELETE FROM memories WHERE sessionId = ? AND type = ?""", 2) {
          bindString(0, sessionId)
          bindString(1, type)
        }
    notifyQueries(-706773720) { emit ->
      emit("memories")
    }
  }

  /**
   * Strict less-than with no exemption for zero: a cutoff of 1000 removes rows with expiresAt 999
   * or 0 and keeps 1000.
   */
  public fun deleteExpiredMemories(expiresAt: Long) {
    driver.execute(-810792980, """DELETE FROM memories WHERE expiresAt < ?""", 1) {
          bindLong(0, expiresAt)
        }
    notifyQueries(-810792980) { emit ->
      emit("memories")
    }
  }

  /**
   * Binds sessionId and then type to the two placeholders in that order. Listeners sit on
   * "memories", so any insert or delete here triggers a refetch.
   */
  private inner class GetLatestMemoryQuery<out T : Any>(
    public val sessionId: String,
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("memories", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("memories", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(553366929, """
        |SELECT memories.id, memories.sessionId, memories.operatorId, memories.type, memories.content, memories.keywords, memories.preferences, memories.taboos, memories.createdAt, memories.expiresAt FROM memories WHERE sessionId = ? AND type = ?
        |ORDER BY createdAt DESC, id DESC LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, sessionId)
      bindString(1, type)
    }

    override fun toString(): String = "Memories.sq:getLatestMemory"
  }
}
