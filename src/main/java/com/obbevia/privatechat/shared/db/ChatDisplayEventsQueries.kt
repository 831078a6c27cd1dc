/*
 * Reads and writes the chat_display_events table, which stores, per session, a revealOrder for
 * each (messageId, segmentIndex) pair. Every write method runs one SQL statement through the
 * driver and then calls notifyQueries for chat_display_events. Any live Query built by the read
 * methods listens on that same table name, so it is told to re-run after such a write. The read
 * methods come in pairs: one overload takes a mapper over the cursor columns, and the other wraps
 * each row in a generated row type. The private inner query classes bind their parameters and
 * register their listeners.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ChatDisplayEventsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 2, in the same order as the SELECT in GetDisplayEventsQuery.
   * Rows are sorted by revealOrder, then messageId, then segmentIndex, so rows with equal
   * revealOrder still come back in a fixed order.
   */
  public fun <T : Any> getDisplayEvents(sessionId: String, mapper: (messageId: Long,
      segmentIndex: Long, revealOrder: Long) -> T): Query<T> = GetDisplayEventsQuery(sessionId) { cursor ->
    mapper(
          cursor.getLong(0)!!,
          cursor.getLong(1)!!,
          cursor.getLong(2)!!
        )
  }

  public fun getDisplayEvents(sessionId: String): Query<GetDisplayEvents> = getDisplayEvents(sessionId) { messageId, segmentIndex, revealOrder ->
    GetDisplayEvents(
      messageId,
      segmentIndex,
      revealOrder
    )
  }

  /**
   * This uses the same ordering as getDisplayEvents but covers every session, grouped by sessionId
   * first. The Query is built inline with the table name so that it re-runs when
   * chat_display_events is notified.
   */
  public fun <T : Any> getAllDisplayEvents(mapper: (
    messageId: Long,
    segmentIndex: Long,
    sessionId: String,
    revealOrder: Long,
  ) -> T): Query<T> = Query(-1048742547, arrayOf("chat_display_events"), driver, "ChatDisplayEvents.sq",
      "getAllDisplayEvents", """
  |SELECT messageId, segmentIndex, sessionId, revealOrder
  |FROM chat_display_events
  |ORDER BY sessionId ASC, revealOrder ASC, messageId ASC, segmentIndex ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun getAllDisplayEvents(): Query<Chat_display_events> = getAllDisplayEvents { messageId, segmentIndex, sessionId, revealOrder ->
    Chat_display_events(
      messageId,
      segmentIndex,
      sessionId,
      revealOrder
    )
  }

  /**
   * The query returns MAX(revealOrder), not MAX plus one, so the caller derives the next value.
   * The column is nullable because MAX over zero rows yields NULL. For example, a session with
   * orders 0, 1 and 2 gives 2, and an empty session gives null.
   */
  public fun <T : Any> getNextRevealOrder(sessionId: String, mapper: (revealOrder: Long?) -> T): Query<T> = GetNextRevealOrderQuery(sessionId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun getNextRevealOrder(sessionId: String): Query<GetNextRevealOrder> = getNextRevealOrder(sessionId) { revealOrder ->
    GetNextRevealOrder(
      revealOrder
    )
  }

  /**
   * The query yields zero rows when no event exists for the pair, so the caller chooses how to
   * treat absence by how it executes the Query.
   */
  public fun getDisplayEventOrder(messageId: Long, segmentIndex: Long): Query<Long> = GetDisplayEventOrderQuery(messageId, segmentIndex) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertDisplayEventIfAbsent(
    messageId: Long,
    segmentIndex: Long,
    sessionId: String,
    revealOrder: Long,
  ) {
    // OR IGNORE turns an insert that conflicts with an existing row into a silent no-op instead of
    // an error. Calling this again for an existing row leaves its stored revealOrder unchanged.
    driver.execute(1373403626, """
        |INSERT OR IGNORE INTO chat_display_events(messageId, segmentIndex, sessionId, revealOrder)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, messageId)
          bindLong(1, segmentIndex)
          bindString(2, sessionId)
          bindLong(3, revealOrder)
        }
    // Listeners are notified after the statement has run, so a re-query sees the change. The
    // notification is sent even when the insert was ignored.
    notifyQueries(1373403626) { emit ->
      emit("chat_display_events")
    }
  }

  public fun deleteDisplayEvent(messageId: Long, segmentIndex: Long) {
    driver.execute(1825734406, """DELETE FROM chat_display_events WHERE messageId = ? AND segmentIndex = ?""", 2) {
          bindLong(0, messageId)
          bindLong(1, segmentIndex)
        }
    notifyQueries(1825734406) { emit ->
      emit("chat_display_events")
    }
  }

  /**
   * This removes the rows for every segment of the message, whatever session they belong to.
   */
  public fun deleteMessageDisplayEvents(messageId: Long) {
    driver.execute(2114485698, """DELETE FROM chat_display_events WHERE messageId = ?""", 1) {
          bindLong(0, messageId)
        }
    notifyQueries(2114485698) { emit ->
      emit("chat_display_events")
    }
  }

  public fun deleteSessionDisplayEvents(sessionId: String) {
    driver.execute(-1207313517, """DELETE FROM chat_display_events WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(-1207313517) { emit ->
      emit("chat_display_events")
    }
  }

  /**
   * The first argument is the new session id and sessionId_ is the old one, matching the bind
   * order: index 0 feeds SET and index 1 feeds WHERE. For example, ("b", "a") relabels all rows of
   * session "a" as "b".
   */
  public fun moveSessionDisplayEvents(sessionId: String, sessionId_: String) {
    driver.execute(1322850169, """UPDATE chat_display_events SET sessionId = ? WHERE sessionId = ?""", 2) {
          bindString(0, sessionId)
          bindString(1, sessionId_)
        }
    notifyQueries(1322850169) { emit ->
      emit("chat_display_events")
    }
  }

  public fun deleteAllDisplayEvents() {
    driver.execute(-1496898200, """DELETE FROM chat_display_events""", 0)
    notifyQueries(-1496898200) { emit ->
      emit("chat_display_events")
    }
  }

  /**
   * This deletes events for messages whose chat_messages timestamp is strictly less than the
   * argument. Only listeners on chat_display_events are notified, although the subquery also reads
   * chat_messages.
   */
  public fun deleteOldDisplayEvents(timestamp: Long) {
    driver.execute(-304940382, """
        |DELETE FROM chat_display_events WHERE messageId IN (
        |    SELECT id FROM chat_messages WHERE timestamp < ?
        |)
        """.trimMargin(), 1) {
          bindLong(0, timestamp)
        }
    notifyQueries(-304940382) { emit ->
      emit("chat_display_events")
    }
  }

  private inner class GetDisplayEventOrderQuery<out T : Any>(
    public val messageId: Long,
    public val segmentIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on chat_display_events means every write method in this class invalidates this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("chat_display_events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_display_events", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-926663549, """SELECT revealOrder FROM chat_display_events WHERE messageId = ? AND segmentIndex = ?""", mapper, 2) {
      bindLong(0, messageId)
      bindLong(1, segmentIndex)
    }

    override fun toString(): String = "ChatDisplayEvents.sq:getDisplayEventOrder"
  }

  private inner class GetDisplayEventsQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_display_events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_display_events", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1876977592, """
    |SELECT messageId, segmentIndex, revealOrder
    |FROM chat_display_events
    |WHERE sessionId = ?
    |ORDER BY revealOrder ASC, messageId ASC, segmentIndex ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatDisplayEvents.sq:getDisplayEvents"
  }

  private inner class GetNextRevealOrderQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_display_events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_display_events", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1839754011, """SELECT MAX(revealOrder) FROM chat_display_events WHERE sessionId = ?""", mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatDisplayEvents.sq:getNextRevealOrder"
  }
}
