/*
 * Wraps the SQL for two tables, chat_archives and chat_history_segments, as typed Kotlin calls on
 * one SqlDriver. Each read returns a Query that passes every row's columns either to a mapper the
 * caller supplies or, in the overload without one, to the Chat_archives or Chat_history_segments
 * constructor. Each write runs one statement through the driver and then calls notifyQueries with
 * the table it touched. That call reaches listeners that live queries registered for that table
 * through addListener, so observers re-read. Reads with an argument use the private inner Query
 * subclasses at the end; reads without one use the library's Query constructor directly.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transaction support comes from TransacterImpl, and the driver passed here is shared by every
 * statement and listener registration below.
 */
public class ChatArchivesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come with the newest createdAt first. Cursor indexes 0 to 11 follow the SELECT list in
   * GetArchivesBySessionQuery, so a change to that list needs the same change here. Because of the
   * !!, a NULL in any column throws NullPointerException during mapping instead of reaching the
   * mapper.
   */
  public fun <T : Any> getArchivesBySession(sessionId: String, mapper: (
    id: String,
    sessionId: String,
    operatorId: String,
    title: String,
    note: String,
    mode: String,
    messagesJson: String,
    summary: String,
    stateJson: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = GetArchivesBySessionQuery(sessionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * The lambda names its second argument sessionId_ so it does not shadow the function parameter.
   * Because of the WHERE filter, both hold the same value for every row returned.
   */
  public fun getArchivesBySession(sessionId: String): Query<Chat_archives> = getArchivesBySession(sessionId) { id, sessionId_, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt ->
    Chat_archives(
      id,
      sessionId_,
      operatorId,
      title,
      note,
      mode,
      messagesJson,
      summary,
      stateJson,
      status,
      createdAt,
      updatedAt
    )
  }

  /**
   * This read has no argument to bind, so the stock Query constructor is enough. Listing
   * "chat_archives" ties it to the notifications the archive writes emit. trimMargin strips the
   * leading "|" so the SQL starts at SELECT.
   */
  public fun <T : Any> getAllArchives(mapper: (
    id: String,
    sessionId: String,
    operatorId: String,
    title: String,
    note: String,
    mode: String,
    messagesJson: String,
    summary: String,
    stateJson: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(-271547199, arrayOf("chat_archives"), driver, "ChatArchives.sq", "getAllArchives", """
  |SELECT chat_archives.id, chat_archives.sessionId, chat_archives.operatorId, chat_archives.title, chat_archives.note, chat_archives.mode, chat_archives.messagesJson, chat_archives.summary, chat_archives.stateJson, chat_archives.status, chat_archives.createdAt, chat_archives.updatedAt FROM chat_archives ORDER BY createdAt DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun getAllArchives(): Query<Chat_archives> = getAllArchives { id, sessionId, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt ->
    Chat_archives(
      id,
      sessionId,
      operatorId,
      title,
      note,
      mode,
      messagesJson,
      summary,
      stateJson,
      status,
      createdAt,
      updatedAt
    )
  }

  /**
   * Returns the rows whose id equals the argument, in no stated order; an unknown id gives an
   * empty result rather than an error.
   */
  public fun <T : Any> getArchive(id: String, mapper: (
    id: String,
    sessionId: String,
    operatorId: String,
    title: String,
    note: String,
    mode: String,
    messagesJson: String,
    summary: String,
    stateJson: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = GetArchiveQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun getArchive(id: String): Query<Chat_archives> = getArchive(id) { id_, sessionId, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt ->
    Chat_archives(
      id_,
      sessionId,
      operatorId,
      title,
      note,
      mode,
      messagesJson,
      summary,
      stateJson,
      status,
      createdAt,
      updatedAt
    )
  }

  /**
   * Matches only rows whose status is exactly the literal 'pending', with the oldest updatedAt
   * first, so the row that has waited longest since its last change comes first. Only
   * insertArchive and updateArchiveSummary write status, so a row leaves this result only through
   * one of those calls or through a delete.
   */
  public fun <T : Any> getPendingArchives(mapper: (
    id: String,
    sessionId: String,
    operatorId: String,
    title: String,
    note: String,
    mode: String,
    messagesJson: String,
    summary: String,
    stateJson: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(1944493879, arrayOf("chat_archives"), driver, "ChatArchives.sq", "getPendingArchives", """
  |SELECT chat_archives.id, chat_archives.sessionId, chat_archives.operatorId, chat_archives.title, chat_archives.note, chat_archives.mode, chat_archives.messagesJson, chat_archives.summary, chat_archives.stateJson, chat_archives.status, chat_archives.createdAt, chat_archives.updatedAt FROM chat_archives WHERE status = 'pending' ORDER BY updatedAt ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun getPendingArchives(): Query<Chat_archives> = getPendingArchives { id, sessionId, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt ->
    Chat_archives(
      id,
      sessionId,
      operatorId,
      title,
      note,
      mode,
      messagesJson,
      summary,
      stateJson,
      status,
      createdAt,
      updatedAt
    )
  }

  /**
   * Uses the same mapping scheme as the archive reads but with six columns; createdAt at index 5
   * is read as a Long.
   */
  public fun <T : Any> getHistorySegmentsBySession(sessionId: String, mapper: (
    id: String,
    sessionId: String,
    title: String,
    reason: String,
    messagesJson: String,
    createdAt: Long,
  ) -> T): Query<T> = GetHistorySegmentsBySessionQuery(sessionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getHistorySegmentsBySession(sessionId: String): Query<Chat_history_segments> = getHistorySegmentsBySession(sessionId) { id, sessionId_, title, reason, messagesJson, createdAt ->
    Chat_history_segments(
      id,
      sessionId_,
      title,
      reason,
      messagesJson,
      createdAt
    )
  }

  /**
   * Covers segments from every session, with the newest createdAt first.
   */
  public fun <T : Any> getAllHistorySegments(mapper: (
    id: String,
    sessionId: String,
    title: String,
    reason: String,
    messagesJson: String,
    createdAt: Long,
  ) -> T): Query<T> = Query(-1258330748, arrayOf("chat_history_segments"), driver, "ChatArchives.sq", "getAllHistorySegments", """
  |SELECT chat_history_segments.id, chat_history_segments.sessionId, chat_history_segments.title, chat_history_segments.reason, chat_history_segments.messagesJson, chat_history_segments.createdAt FROM chat_history_segments ORDER BY createdAt DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getAllHistorySegments(): Query<Chat_history_segments> = getAllHistorySegments { id, sessionId, title, reason, messagesJson, createdAt ->
    Chat_history_segments(
      id,
      sessionId,
      title,
      reason,
      messagesJson,
      createdAt
    )
  }

  /**
   * With OR REPLACE, a row that conflicts on a unique or primary key is deleted and the new one
   * inserted. Writing the same key twice therefore overwrites the row instead of failing, and all
   * twelve columns must be supplied even when only one changes.
   */
  public fun insertArchive(
    id: String,
    sessionId: String,
    operatorId: String,
    title: String,
    note: String,
    mode: String,
    messagesJson: String,
    summary: String,
    stateJson: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
  ) {
    driver.execute(-782316060, """
        |INSERT OR REPLACE INTO chat_archives(id, sessionId, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind positions are zero-based and follow the column list in the INSERT, so reordering
          // that list means reordering these binds.
          bindString(0, id)
          bindString(1, sessionId)
          bindString(2, operatorId)
          bindString(3, title)
          bindString(4, note)
          bindString(5, mode)
          bindString(6, messagesJson)
          bindString(7, summary)
          bindString(8, stateJson)
          bindString(9, status)
          bindLong(10, createdAt)
          bindLong(11, updatedAt)
        }
    // The same integer keys both the statement above and this notification. Emitting
    // "chat_archives" re-runs every live archive query, pending and per-session ones included.
    notifyQueries(-782316060) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Sets summary and status together and stamps a new updatedAt. An id with no matching row
   * changes nothing, but listeners are still notified.
   */
  public fun updateArchiveSummary(
    summary: String,
    status: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(-2116328654, """UPDATE chat_archives SET summary = ?, status = ?, updatedAt = ? WHERE id = ?""", 4) {
          bindString(0, summary)
          bindString(1, status)
          bindLong(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(-2116328654) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Changes only title and updatedAt. Because updatedAt changes, a pending row can move to the end
   * of getPendingArchives ordering after a rename.
   */
  public fun updateArchiveTitle(
    title: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(-1208332060, """UPDATE chat_archives SET title = ?, updatedAt = ? WHERE id = ?""", 3) {
          bindString(0, title)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-1208332060) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Replaces stateJson whole and leaves messagesJson, summary and status untouched.
   */
  public fun updateArchiveContext(
    stateJson: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(692842811, """UPDATE chat_archives SET stateJson = ?, updatedAt = ? WHERE id = ?""", 3) {
          bindString(0, stateJson)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(692842811) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Removes one archive by id and leaves chat_history_segments untouched.
   */
  public fun deleteArchive(id: String) {
    driver.execute(-475580750, """DELETE FROM chat_archives WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-475580750) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Clears only chat_archives. Call deleteHistorySegmentsBySession as well to remove a session's
   * rows from both tables.
   */
  public fun deleteArchivesBySession(sessionId: String) {
    driver.execute(1832501054, """DELETE FROM chat_archives WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(1832501054) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Follows the same OR REPLACE rule as insertArchive, so reusing a key overwrites the earlier
   * segment.
   */
  public fun insertHistorySegment(
    id: String,
    sessionId: String,
    title: String,
    reason: String,
    messagesJson: String,
    createdAt: Long,
  ) {
    driver.execute(-37737315, """
        |INSERT OR REPLACE INTO chat_history_segments(id, sessionId, title, reason, messagesJson, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, sessionId)
          bindString(2, title)
          bindString(3, reason)
          bindString(4, messagesJson)
          bindLong(5, createdAt)
        }
    // Only listeners on chat_history_segments hear this, so archive queries are not re-run.
    notifyQueries(-37737315) { emit ->
      emit("chat_history_segments")
    }
  }

  public fun deleteHistorySegmentsBySession(sessionId: String) {
    driver.execute(-1907550117, """DELETE FROM chat_history_segments WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(-1907550117) { emit ->
      emit("chat_history_segments")
    }
  }

  /**
   * The statement has no WHERE clause and zero parameters, so no binder block is passed and every
   * archive row is removed.
   */
  public fun deleteAllArchives() {
    driver.execute(542229154, """DELETE FROM chat_archives""", 0)
    notifyQueries(542229154) { emit ->
      emit("chat_archives")
    }
  }

  /**
   * Like deleteAllArchives, it empties the table without a binder and notifies only that table's
   * listeners.
   */
  public fun deleteAllHistorySegments() {
    driver.execute(368572547, """DELETE FROM chat_history_segments""", 0)
    notifyQueries(368572547) { emit ->
      emit("chat_history_segments")
    }
  }

  /**
   * getArchive binds an argument when it runs, so it needs its own Query subclass. The id is kept
   * so that each re-execution after a notification binds the same value.
   */
  private inner class GetArchiveQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens by table name, which matches the string the archive writes pass to emit.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_archives", listener = listener)
    }

    /**
     * Must receive the same listener instance that was added, or the driver keeps calling it.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_archives", listener = listener)
    }

    /**
     * This mapper walks the cursor and is separate from the per-row mapper given to the
     * constructor. The single parameter is bound at index 0 on each run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = 165797969, sql = """SELECT chat_archives.id, chat_archives.sessionId, chat_archives.operatorId, chat_archives.title, chat_archives.note, chat_archives.mode, chat_archives.messagesJson, chat_archives.summary, chat_archives.stateJson, chat_archives.status, chat_archives.createdAt, chat_archives.updatedAt FROM chat_archives WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label joins the .sq file name and the query name and appears wherever this query is
     * printed.
     */
    override fun toString(): String = "ChatArchives.sq:getArchive"
  }

  /**
   * Mirrors GetArchiveQuery but filters on sessionId, so one instance re-reads the same session
   * after each notification.
   */
  private inner class GetArchivesBySessionQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_archives", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_archives", listener = listener)
    }

    /**
     * ORDER BY createdAt DESC gives the newest-first order that getArchivesBySession documents to
     * its mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = 117452317, sql = """SELECT chat_archives.id, chat_archives.sessionId, chat_archives.operatorId, chat_archives.title, chat_archives.note, chat_archives.mode, chat_archives.messagesJson, chat_archives.summary, chat_archives.stateJson, chat_archives.status, chat_archives.createdAt, chat_archives.updatedAt FROM chat_archives WHERE sessionId = ? ORDER BY createdAt DESC""", mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatArchives.sq:getArchivesBySession"
  }

  /**
   * Listens only on chat_history_segments, so archive writes never trigger a re-read here.
   */
  private inner class GetHistorySegmentsBySessionQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_history_segments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_history_segments", listener = listener)
    }

    /**
     * Binds sessionId at index 0, and the six selected columns match the indexes read in
     * getHistorySegmentsBySession.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = -936050532, sql = """SELECT chat_history_segments.id, chat_history_segments.sessionId, chat_history_segments.title, chat_history_segments.reason, chat_history_segments.messagesJson, chat_history_segments.createdAt FROM chat_history_segments WHERE sessionId = ? ORDER BY createdAt DESC""", mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatArchives.sq:getHistorySegmentsBySession"
  }
}
