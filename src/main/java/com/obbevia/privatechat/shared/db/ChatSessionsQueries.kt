/*
 * Wraps SQL statements over the chat_sessions table. Three read methods return Query objects that
 * turn each cursor row into a caller-chosen type through a twelve-argument mapper, and six write
 * methods each run one statement. Every write calls notifyQueries with "chat_sessions", and every
 * Query here registers its listener under that same name. So after any write, observers of any
 * session query are told to re-read, whichever rows changed. Reads run when the returned Query is
 * executed, not when the method is called.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the chat_sessions table.
 */
public class ChatSessionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the row whose id matches, and the statement has no LIMIT, so it yields zero or more
   * rows. Each column is read with !!, so a NULL in any of the twelve columns throws
   * NullPointerException while mapping, not when the query is built.
   */
  public fun <T : Any> getSession(id: String, mapper: (
    id: String,
    operatorId: String,
    operatorName: String,
    lastMessage: String,
    lastTime: Long,
    mode: String,
    isPinned: Long,
    unreadCount: Long,
    members: String,
    rules: String,
    avatarUri: String,
    mutedMembers: String,
  ) -> T): Query<T> = GetSessionQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!
    )
  }

  /**
   * Pinned sessions first, then the most recently active.
   */
  public fun <T : Any> getAllSessions(mapper: (
    id: String,
    operatorId: String,
    operatorName: String,
    lastMessage: String,
    lastTime: Long,
    mode: String,
    isPinned: Long,
    unreadCount: Long,
    members: String,
    rules: String,
    avatarUri: String,
    mutedMembers: String,
  ) -> T): Query<T> = Query(-1192910005, arrayOf("chat_sessions"), driver, "ChatSessions.sq", "getAllSessions", """SELECT chat_sessions.id, chat_sessions.operatorId, chat_sessions.operatorName, chat_sessions.lastMessage, chat_sessions.lastTime, chat_sessions.mode, chat_sessions.isPinned, chat_sessions.unreadCount, chat_sessions.members, chat_sessions.rules, chat_sessions.avatarUri, chat_sessions.mutedMembers FROM chat_sessions ORDER BY isPinned DESC, lastTime DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!
    )
  }

  /**
   * Returns one session for an operator: of all rows with that operatorId, the one with the
   * largest lastTime. For example, rows at lastTime 100 and 250 give the 250 row. When lastTime
   * values are equal, SQLite decides which row comes back.
   */
  public fun <T : Any> getSessionByOperator(operatorId: String, mapper: (
    id: String,
    operatorId: String,
    operatorName: String,
    lastMessage: String,
    lastTime: Long,
    mode: String,
    isPinned: Long,
    unreadCount: Long,
    members: String,
    rules: String,
    avatarUri: String,
    mutedMembers: String,
  ) -> T): Query<T> = GetSessionByOperatorQuery(operatorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!
    )
  }

  public fun insertSession(
    id: String,
    operatorId: String,
    operatorName: String,
    lastMessage: String,
    lastTime: Long,
    mode: String,
    isPinned: Long,
    unreadCount: Long,
    members: String,
    rules: String,
    avatarUri: String,
    mutedMembers: String,
  ) {
    // INSERT OR REPLACE removes any row that clashes on a unique constraint and writes a new one.
    // Every column must therefore be passed in full, unreadCount and mutedMembers included,
    // because nothing from the old row is kept.
    driver.execute(-2058963430, """
        |INSERT OR REPLACE INTO chat_sessions(id, operatorId, operatorName, lastMessage, lastTime, mode, isPinned, unreadCount, members, rules, avatarUri, mutedMembers)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind indexes are zero-based and follow the column list above; reordering one side
          // alone stores values in the wrong columns.
          bindString(0, id)
          bindString(1, operatorId)
          bindString(2, operatorName)
          bindString(3, lastMessage)
          bindLong(4, lastTime)
          bindString(5, mode)
          bindLong(6, isPinned)
          bindLong(7, unreadCount)
          bindString(8, members)
          bindString(9, rules)
          bindString(10, avatarUri)
          bindString(11, mutedMembers)
        }
    // The notice goes out only after the statement returns; if execute throws, listeners are not
    // told.
    notifyQueries(-2058963430) { emit ->
      emit("chat_sessions")
    }
  }

  /**
   * Changes only lastMessage and lastTime, leaving isPinned and unreadCount as they were. Since
   * getAllSessions sorts by lastTime, a newer time moves the session up within its pinned or
   * unpinned group.
   */
  public fun updateLastMessage(
    lastMessage: String,
    lastTime: Long,
    id: String,
  ) {
    driver.execute(1283916293, """UPDATE chat_sessions SET lastMessage = ?, lastTime = ? WHERE id = ?""", 3) {
          bindString(0, lastMessage)
          bindLong(1, lastTime)
          bindString(2, id)
        }
    notifyQueries(1283916293) { emit ->
      emit("chat_sessions")
    }
  }

  public fun updateSessionMode(mode: String, id: String) {
    driver.execute(-1577851187, """UPDATE chat_sessions SET mode = ? WHERE id = ?""", 2) {
          bindString(0, mode)
          bindString(1, id)
        }
    notifyQueries(-1577851187) { emit ->
      emit("chat_sessions")
    }
  }

  /**
   * Matches on operatorId, not id, so the new name goes to every session of that operator at once;
   * zero matching rows is not an error.
   */
  public fun updateOperatorName(operatorName: String, operatorId: String) {
    driver.execute(-1066245541, """UPDATE chat_sessions SET operatorName = ? WHERE operatorId = ?""", 2) {
          bindString(0, operatorName)
          bindString(1, operatorId)
        }
    notifyQueries(-1066245541) { emit ->
      emit("chat_sessions")
    }
  }

  /**
   * Like updateOperatorName, this writes the avatar to every session with this operatorId.
   */
  public fun updateOperatorAvatar(avatarUri: String, operatorId: String) {
    driver.execute(1482093865, """UPDATE chat_sessions SET avatarUri = ? WHERE operatorId = ?""", 2) {
          bindString(0, avatarUri)
          bindString(1, operatorId)
        }
    notifyQueries(1482093865) { emit ->
      emit("chat_sessions")
    }
  }

  public fun deleteSession(id: String) {
    driver.execute(-1752228120, """DELETE FROM chat_sessions WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1752228120) { emit ->
      emit("chat_sessions")
    }
  }

  /**
   * Observable form of getSession: listeners attach to the driver under "chat_sessions", the table
   * name the writes above emit, so a write to any session makes the query refetch. Each run binds
   * id to the single placeholder.
   */
  private inner class GetSessionQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_sessions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_sessions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-984897789, """SELECT chat_sessions.id, chat_sessions.operatorId, chat_sessions.operatorName, chat_sessions.lastMessage, chat_sessions.lastTime, chat_sessions.mode, chat_sessions.isPinned, chat_sessions.unreadCount, chat_sessions.members, chat_sessions.rules, chat_sessions.avatarUri, chat_sessions.mutedMembers FROM chat_sessions WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ChatSessions.sq:getSession"
  }

  /**
   * Uses the same listener wiring as GetSessionQuery; the SQL adds ORDER BY lastTime DESC LIMIT 1,
   * so at most one row comes back.
   */
  private inner class GetSessionByOperatorQuery<out T : Any>(
    public val operatorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_sessions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_sessions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-937349762, """SELECT chat_sessions.id, chat_sessions.operatorId, chat_sessions.operatorName, chat_sessions.lastMessage, chat_sessions.lastTime, chat_sessions.mode, chat_sessions.isPinned, chat_sessions.unreadCount, chat_sessions.members, chat_sessions.rules, chat_sessions.avatarUri, chat_sessions.mutedMembers FROM chat_sessions WHERE operatorId = ? ORDER BY lastTime DESC LIMIT 1""", mapper, 1) {
      bindString(0, operatorId)
    }

    override fun toString(): String = "ChatSessions.sq:getSessionByOperator"
  }
}
