/*
 * Holds every SQL statement on chat_messages behind typed calls over a SqlDriver. Row reads return
 * Query objects: each binds its arguments when executed, reads the fifteen columns in select
 * order, and listens on the chat_messages table, so a listFlow over one re-runs after any write
 * here. Every write runs its statement and then calls notifyQueries for chat_messages; inside a
 * transaction, TransacterImpl holds those notices until commit. Paging uses (timestamp, id) as a
 * compound key: getRecentMessages opens the newest page, and getMessagesBefore and
 * getMessagesAfter move on from a known position.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the chat_messages table. Pages are keyed on (timestamp, id), the order of
 * the chat_messages_session_timestamp_id index.
 */
public class ChatMessagesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a NULL in any column throws NullPointerException inside the
   * mapper.
   */
  public fun <T : Any> getMessageById(id: Long, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Whole history of one session, oldest first; id breaks ties, so two messages at 1000 with ids 7
   * and 9 come back as 7, then 9.
   */
  public fun <T : Any> getMessagesBySession(sessionId: String, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetMessagesBySessionQuery(sessionId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Newest first.
   */
  public fun <T : Any> getRecentMessages(sessionId: String, limit: Long, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetRecentMessagesQuery(sessionId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Newest first, strictly older than the (timestamp, id) position.
   */
  public fun <T : Any> getMessagesBefore(sessionId: String, timestamp: Long, timestamp_: Long, id: Long, limit: Long, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetMessagesBeforeQuery(sessionId, timestamp, timestamp_, id, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Oldest first, strictly newer than the (timestamp, id) position.
   */
  public fun <T : Any> getMessagesAfter(sessionId: String, timestamp: Long, timestamp_: Long, id: Long, limit: Long, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetMessagesAfterQuery(sessionId, timestamp, timestamp_, id, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Oldest first: messages past the id cursor and not before the timestamp.
   */
  public fun <T : Any> getMessagesAfterCursor(sessionId: String, id: Long, timestamp: Long, limit: Long, mapper: (
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) -> T): Query<T> = GetMessagesAfterCursorQuery(sessionId, id, timestamp, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * The value is read with !!, since COUNT(*) never returns NULL.
   */
  public fun countMessages(sessionId: String): Query<Long> = CountMessagesQuery(sessionId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * MAX(id) over the whole table is NULL when the table is empty, which is why column 0 is read
   * without !! and MAX is typed Long?.
   */
  public fun <T : Any> getMaxId(mapper: (
    MAX: Long?,
  ) -> T): Query<T> = Query(646964091, arrayOf("chat_messages"), driver, "ChatMessages.sq", "getMaxId", """SELECT MAX(id) FROM chat_messages""") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Shortcut that builds the GetMaxId row type from the same query.
   */
  public fun getMaxId(): Query<GetMaxId> = getMaxId(::GetMaxId)

  /**
   * Messages the operators sent (isMe = 0, system notices left out) per sender name, most first.
   */
  public fun getMessageCountPerSender(): ExecutableQuery<GetMessageCountPerSender> =
      countPerSender(0L) { senderName, cnt -> GetMessageCountPerSender(senderName, cnt) }

  /**
   * As getMessageCountPerSender, counting only messages at or after timestamp.
   */
  public fun getMessageCountPerSenderSince(timestamp: Long): ExecutableQuery<GetMessageCountPerSenderSince> =
      countPerSender(timestamp) { senderName, cnt -> GetMessageCountPerSenderSince(senderName, cnt) }

  /**
   * Shared builder for both per-sender counts: the row lambda turns senderName and cnt into the
   * caller's row type. As an ExecutableQuery it has no addListener, so listFlow cannot observe it
   * and results do not refresh on writes. getMessageCountPerSender passes 0, so it counts every
   * message with a timestamp of 0 or more.
   */
  private fun <T : Any> countPerSender(timestamp: Long, row: (String, Long) -> T): ExecutableQuery<T> =
      object : ExecutableQuery<T>({ cursor -> row(cursor.getString(0)!!, cursor.getLong(1)!!) }) {
    // With operator rows A, A, B and one system notice from B, the result is (A, 2), (B, 1). The
    // null identifier means the driver keeps no cached statement for this SQL, and cnt DESC leaves
    // the order of senders with equal counts unspecified.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
        |SELECT senderName, COUNT(*) AS cnt FROM chat_messages
        |WHERE isMe = 0 AND type != 'system' AND timestamp >= ?
        |GROUP BY senderName ORDER BY cnt DESC
        """.trimMargin(), mapper, 1) {
      bindLong(0, timestamp)
    }
  }

  /**
   * Writes a full row with an id chosen by the caller; INSERT OR REPLACE means an existing id is
   * overwritten in every column, sessionId included.
   */
  public fun insertMessage(
    id: Long,
    sessionId: String,
    senderId: String,
    senderName: String,
    content: String,
    type: String,
    mode: String,
    emotion: String,
    activity: String,
    location: String,
    narration: String,
    segmentGroup: String,
    intimacyChange: Long,
    timestamp: Long,
    isMe: Long,
  ) {
    // Fifteen parameters are bound by zero-based index in the column order of the INSERT list; the
    // identifier passed here is reused in notifyQueries below.
    driver.execute(1374394044, """
        |INSERT OR REPLACE INTO chat_messages(id, sessionId, senderId, senderName, content, type, mode, emotion, activity, location, narration, segmentGroup, intimacyChange, timestamp, isMe)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindLong(0, id)
          bindString(1, sessionId)
          bindString(2, senderId)
          bindString(3, senderName)
          bindString(4, content)
          bindString(5, type)
          bindString(6, mode)
          bindString(7, emotion)
          bindString(8, activity)
          bindString(9, location)
          bindString(10, narration)
          bindString(11, segmentGroup)
          bindLong(12, intimacyChange)
          bindLong(13, timestamp)
          // isMe is bound as a Long; the per-sender counts treat 0 as a message sent by an
          // operator.
          bindLong(14, isMe)
        }
    // Every listener on chat_messages is told, so every Query in this class re-runs, whichever
    // session changed.
    notifyQueries(1374394044) { emit ->
      emit("chat_messages")
    }
  }

  public fun updateMessageType(type: String, id: Long) {
    // Changes only the type; a row switched to 'system' drops out of the per-sender counts.
    driver.execute(-636027898, """UPDATE chat_messages SET type = ? WHERE id = ?""", 2) {
          bindString(0, type)
          bindLong(1, id)
        }
    notifyQueries(-636027898) { emit ->
      emit("chat_messages")
    }
  }

  public fun updateMessageContent(content: String, id: Long) {
    // Unconditional overwrite of content; replaceContentIfUnchanged below adds the check against
    // the stored value.
    driver.execute(-1001651155, """UPDATE chat_messages SET content = ? WHERE id = ?""", 2) {
          bindString(0, content)
          bindLong(1, id)
        }
    notifyQueries(-1001651155) { emit ->
      emit("chat_messages")
    }
  }

  /**
   * Returns the number of rows changed: 0 when the message is gone or its content moved on.
   */
  public fun replaceContentIfUnchanged(
    content: String,
    id: Long,
    content_: String,
  ): QueryResult<Long> {
    // Matches only while the stored content equals content_. If two writers both read "a" and set
    // "b" and "c", the second gets 0, because the content is no longer "a".
    val result = driver.execute(889401255, """UPDATE chat_messages SET content = ? WHERE id = ? AND content = ?""", 3) {
          bindString(0, content)
          bindLong(1, id)
          bindString(2, content_)
        }
    // Listeners are notified even when no row changed, so observers also re-run after a result of
    // 0.
    notifyQueries(889401255) { emit ->
      emit("chat_messages")
    }
    // The changed-row count travels in the QueryResult from driver.execute; callers read its
    // value.
    return result
  }

  public fun deleteMessage(id: Long) {
    // Deleting an id that does not exist changes nothing but still notifies listeners.
    driver.execute(1681129354, """DELETE FROM chat_messages WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(1681129354) { emit ->
      emit("chat_messages")
    }
  }

  public fun deleteMessagesBySession(sessionId: String) {
    // Removes one session's messages; no other table is touched by this statement.
    driver.execute(-77374954, """DELETE FROM chat_messages WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(-77374954) { emit ->
      emit("chat_messages")
    }
  }

  public fun deleteMessagesBefore(timestamp: Long) {
    // Strictly older than timestamp and across all sessions: with timestamp 1000, a message at 999
    // goes and one at 1000 stays.
    driver.execute(-1857217784, """DELETE FROM chat_messages WHERE timestamp < ?""", 1) {
          bindLong(0, timestamp)
        }
    notifyQueries(-1857217784) { emit ->
      emit("chat_messages")
    }
  }

  /**
   * Backs getMessageById. Like the other query classes, it keeps its arguments as fields and binds
   * them again each time execute runs, so a re-run after a write sees the current rows.
   */
  private inner class GetMessageByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table, not on the id, so any write to chat_messages re-runs this lookup.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    /**
     * Pairs with addListener; listFlow calls it from awaitClose when the collector goes away.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * The explicit column list follows the order the mapper reads, from index 0 for id through 14
     * for isMe.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1576574293, """SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    /**
     * Label for logs and debugging: the file name and the query name.
     */
    override fun toString(): String = "ChatMessages.sq:getMessageById"
  }

  private inner class GetMessagesBySessionQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * No LIMIT, so a long history is loaded in full; the paged queries below cap the size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1475196463, """SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE sessionId = ? ORDER BY timestamp ASC, id ASC""", mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatMessages.sq:getMessagesBySession"
  }

  /**
   * Backs getRecentMessages; limit is kept as a field and bound as the LIMIT value on each run.
   */
  private inner class GetRecentMessagesQuery<out T : Any>(
    public val sessionId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * DESC on both keys with LIMIT gives the newest page: with limit 20 and 50 messages, the 20
     * latest come back, latest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1242891669, """SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE sessionId = ? ORDER BY timestamp DESC, id DESC LIMIT ?""", mapper, 2) {
      bindString(0, sessionId)
      bindLong(1, limit)
    }

    override fun toString(): String = "ChatMessages.sq:getRecentMessages"
  }

  /**
   * Backs getMessagesBefore; the position is held as timestamp, timestamp_ and id.
   */
  private inner class GetMessagesBeforeQuery<out T : Any>(
    public val sessionId: String,
    public val timestamp: Long,
    public val timestamp_: Long,
    public val id: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * Row-value comparison written out: with position (1000, 7), rows at 999 with any id and rows
     * at 1000 with an id below 7 qualify, while (1000, 7) itself does not.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1246813583, """
        |SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE sessionId = ? AND (timestamp < ? OR (timestamp = ? AND id < ?))
        |ORDER BY timestamp DESC, id DESC LIMIT ?
        """.trimMargin(), mapper, 5) {
      bindString(0, sessionId)
      bindLong(1, timestamp)
      // The position's timestamp appears twice in the SQL, so it is bound once as timestamp and
      // again as timestamp_.
      bindLong(2, timestamp_)
      bindLong(3, id)
      bindLong(4, limit)
    }

    override fun toString(): String = "ChatMessages.sq:getMessagesBefore"
  }

  /**
   * Backs getMessagesAfter, with the same five arguments as getMessagesBefore.
   */
  private inner class GetMessagesAfterQuery<out T : Any>(
    public val sessionId: String,
    public val timestamp: Long,
    public val timestamp_: Long,
    public val id: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * Mirror of getMessagesBefore: with position (1000, 7), rows at 1001 with any id and rows at
     * 1000 with an id above 7 qualify, oldest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(316433868, """
        |SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE sessionId = ? AND (timestamp > ? OR (timestamp = ? AND id > ?))
        |ORDER BY timestamp ASC, id ASC LIMIT ?
        """.trimMargin(), mapper, 5) {
      bindString(0, sessionId)
      bindLong(1, timestamp)
      bindLong(2, timestamp_)
      bindLong(3, id)
      bindLong(4, limit)
    }

    override fun toString(): String = "ChatMessages.sq:getMessagesAfter"
  }

  /**
   * Backs getMessagesAfterCursor; its arguments come in the order id, then timestamp, unlike the
   * position queries.
   */
  private inner class GetMessagesAfterCursorQuery<out T : Any>(
    public val sessionId: String,
    public val id: Long,
    public val timestamp: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * Unlike getMessagesAfter, id and timestamp are tested separately, so a row needs both an id
     * above the cursor and a timestamp at or past the bound. With cursor 7 and bound 1000, the row
     * (id 5, time 2000) is left out and (id 9, time 1000) is kept.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-206644158, """
        |SELECT chat_messages.id, chat_messages.sessionId, chat_messages.senderId, chat_messages.senderName, chat_messages.content, chat_messages.type, chat_messages.mode, chat_messages.emotion, chat_messages.activity, chat_messages.location, chat_messages.narration, chat_messages.segmentGroup, chat_messages.intimacyChange, chat_messages.timestamp, chat_messages.isMe FROM chat_messages WHERE sessionId = ? AND id > ? AND timestamp >= ?
        |ORDER BY timestamp ASC, id ASC LIMIT ?
        """.trimMargin(), mapper, 4) {
      bindString(0, sessionId)
      bindLong(1, id)
      bindLong(2, timestamp)
      bindLong(3, limit)
    }

    override fun toString(): String = "ChatMessages.sq:getMessagesAfterCursor"
  }

  /**
   * Backs countMessages; because this is a Query, a listFlow over it updates the count after each
   * write.
   */
  private inner class CountMessagesQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chat_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chat_messages", listener = listener)
    }

    /**
     * COUNT(*) always yields exactly one row, so an empty session reads as 0 rather than as no
     * row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-443167959, """SELECT COUNT(*) FROM chat_messages WHERE sessionId = ?""", mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ChatMessages.sq:countMessages"
  }
}
