/*
 * Runs the reply_turns table as a leased work queue. insertReplyTurnIfAbsent adds a pending turn,
 * and claimReplyTurn moves it to running under a caller-chosen lease token and expiry. After that,
 * reserveReplyResponseId, completeReplyTurn, releaseReplyTurn and failReplyTurn act only while the
 * stored token still matches. The read methods return Query objects that listen on reply_turns,
 * and every write ends with notifyQueries for that table, so observed queries re-run after each
 * change. Writes return nothing, so a caller learns whether a claim took by asking
 * isReplyTurnOwned with the same token.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ReplyTurnsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the row with this id and passes its 17 columns, in table order, to mapper. Only
   * sourceMessageId (column 4) and responseMessageId (column 12) may be null. Every other column
   * is read with !!, so a NULL stored there throws NullPointerException during mapping.
   */
  public fun <T : Any> getReplyTurn(id: String, mapper: (
    id: String,
    sessionId: String,
    surface: String,
    triggerKind: String,
    sourceMessageId: Long?,
    autoPlanToken: String,
    mode: String,
    status: String,
    attemptCount: Long,
    nextAttemptAt: Long,
    leaseToken: String,
    leaseUntil: Long,
    responseMessageId: Long?,
    lastError: String,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long,
  ) -> T): Query<T> = GetReplyTurnQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  /**
   * Builds Reply_turns from the same columns; the lambda names its first parameter id_ so it does
   * not shadow the id argument.
   */
  public fun getReplyTurn(id: String): Query<Reply_turns> = getReplyTurn(id) { id_,
      sessionId, surface, triggerKind, sourceMessageId, autoPlanToken, mode, status, attemptCount,
      nextAttemptAt, leaseToken, leaseUntil, responseMessageId, lastError, createdAt, updatedAt,
      completedAt ->
    Reply_turns(
      id_,
      sessionId,
      surface,
      triggerKind,
      sourceMessageId,
      autoPlanToken,
      mode,
      status,
      attemptCount,
      nextAttemptAt,
      leaseToken,
      leaseUntil,
      responseMessageId,
      lastError,
      createdAt,
      updatedAt,
      completedAt
    )
  }

  /**
   * Finds a turn by session and source message. A null sourceMessageId is matched with IS rather
   * than =, so it finds rows with no source instead of matching nothing.
   */
  public fun <T : Any> getReplyTurnBySource(
    sessionId: String,
    sourceMessageId: Long?,
    mapper: (
      id: String,
      sessionId: String,
      surface: String,
      triggerKind: String,
      sourceMessageId: Long?,
      autoPlanToken: String,
      mode: String,
      status: String,
      attemptCount: Long,
      nextAttemptAt: Long,
      leaseToken: String,
      leaseUntil: Long,
      responseMessageId: Long?,
      lastError: String,
      createdAt: Long,
      updatedAt: Long,
      completedAt: Long,
    ) -> T,
  ): Query<T> = GetReplyTurnBySourceQuery(sessionId, sourceMessageId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  public fun getReplyTurnBySource(sessionId: String, sourceMessageId: Long?): Query<Reply_turns> =
      getReplyTurnBySource(sessionId, sourceMessageId) { id, sessionId_, surface, triggerKind,
      sourceMessageId_, autoPlanToken, mode, status, attemptCount, nextAttemptAt, leaseToken,
      leaseUntil, responseMessageId, lastError, createdAt, updatedAt, completedAt ->
    Reply_turns(
      id,
      sessionId_,
      surface,
      triggerKind,
      sourceMessageId_,
      autoPlanToken,
      mode,
      status,
      attemptCount,
      nextAttemptAt,
      leaseToken,
      leaseUntil,
      responseMessageId,
      lastError,
      createdAt,
      updatedAt,
      completedAt
    )
  }

  /**
   * True while the row is running with exactly this lease token, and false for an unknown id.
   * leaseUntil is not checked, so a holder whose lease has lapsed still reads as owner until
   * another claimReplyTurn writes a new token.
   */
  public fun isReplyTurnOwned(id: String, leaseToken: String): Query<Boolean> =
      IsReplyTurnOwnedQuery(id, leaseToken) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Counts succeeded turns whose source message no longer exists in chat_messages for the same
   * session; turns without a source are never counted. The query listens on both tables, so
   * deleting a chat message re-runs it. deleteOrphanedSucceededReplyTurns removes exactly these
   * rows.
   */
  public fun countOrphanedSucceededReplyTurns(): Query<Long> = Query(-1_631_966_657, arrayOf("reply_turns",
      "chat_messages"), driver, "ReplyTurns.sq", "countOrphanedSucceededReplyTurns",
      """
      |SELECT COUNT(*) FROM reply_turns
      |WHERE sourceMessageId IS NOT NULL
      |  AND status = 'succeeded'
      |  AND NOT EXISTS (
      |      SELECT 1 FROM chat_messages m
      |      WHERE m.id = reply_turns.sourceMessageId AND m.sessionId = reply_turns.sessionId
      |  )
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns ids of manual turns created at or after since that are due at now; a running turn
   * qualifies only once its lease has lapsed. Example with now = 1000: a running row with
   * leaseUntil 900 is picked, one with leaseUntil 1200 is skipped, and a pending row with
   * nextAttemptAt 1001 waits. Results come oldest first, at most limit of them.
   */
  public fun selectRetryableReplyTurns(
    since: Long,
    now: Long,
    limit: Long,
  ): Query<String> = SelectRetryableReplyTurnsQuery(since, now, limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Covers moment_comment turns from every session that are pending or running, oldest first.
   * Running rows appear whatever their lease expiry, unlike in selectRetryableReplyTurns, and
   * failed rows are left out.
   */
  public fun selectPendingMomentReplyTurns(): Query<String> = Query(-19_253_857,
      arrayOf("reply_turns"), driver, "ReplyTurns.sq", "selectPendingMomentReplyTurns", """
      |SELECT id FROM reply_turns WHERE surface = 'moment_comment'
      |AND status IN ('pending','running') ORDER BY createdAt ASC
      """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns every moment_comment turn of one session in any status, succeeded and cancelled
   * included, oldest first.
   */
  public fun <T : Any> getMomentReplyTurns(sessionId: String, mapper: (
    id: String,
    sessionId: String,
    surface: String,
    triggerKind: String,
    sourceMessageId: Long?,
    autoPlanToken: String,
    mode: String,
    status: String,
    attemptCount: Long,
    nextAttemptAt: Long,
    leaseToken: String,
    leaseUntil: Long,
    responseMessageId: Long?,
    lastError: String,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long,
  ) -> T): Query<T> = GetMomentReplyTurnsQuery(sessionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!
    )
  }

  public fun getMomentReplyTurns(sessionId: String): Query<Reply_turns> =
      getMomentReplyTurns(sessionId) { id, sessionId_, surface, triggerKind, sourceMessageId,
      autoPlanToken, mode, status, attemptCount, nextAttemptAt, leaseToken, leaseUntil,
      responseMessageId, lastError, createdAt, updatedAt, completedAt ->
    Reply_turns(
      id,
      sessionId_,
      surface,
      triggerKind,
      sourceMessageId,
      autoPlanToken,
      mode,
      status,
      attemptCount,
      nextAttemptAt,
      leaseToken,
      leaseUntil,
      responseMessageId,
      lastError,
      createdAt,
      updatedAt,
      completedAt
    )
  }

  /**
   * Adds a turn with status pending. Because of INSERT OR IGNORE, a repeat call that hits a
   * uniqueness constraint does nothing and keeps the existing row and its progress. Unlisted
   * columns such as attemptCount, leaseToken, leaseUntil, lastError and completedAt take the
   * table's defaults.
   */
  public fun insertReplyTurnIfAbsent(
    id: String,
    sessionId: String,
    surface: String,
    triggerKind: String,
    sourceMessageId: Long?,
    autoPlanToken: String,
    mode: String,
    nextAttemptAt: Long,
    createdAt: Long,
    updatedAt: Long,
  ) {
    driver.execute(-208_765_892, """
        |INSERT OR IGNORE INTO reply_turns(id, sessionId, surface, triggerKind, sourceMessageId, autoPlanToken, mode, status, nextAttemptAt, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, 'pending', ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, sessionId)
          bindString(2, surface)
          bindString(3, triggerKind)
          bindLong(4, sourceMessageId)
          bindString(5, autoPlanToken)
          bindString(6, mode)
          bindLong(7, nextAttemptAt)
          bindLong(8, createdAt)
          bindLong(9, updatedAt)
        }
    // Listeners fire even when the insert was ignored, so observers may re-run without any change.
    notifyQueries(-208_765_892) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Hands the turn to a worker: status becomes running, attemptCount rises by one, both lease
   * fields are overwritten and lastError is cleared. nextAttemptAt and leaseUntil_ are comparison
   * values, usually the current time. The row must be due and, if already running, its lease must
   * have expired. Example: a running row with leaseUntil 500, claimed with both set to 600, gets
   * the new token, so the old holder's complete, release and fail calls no longer match. Succeeded
   * and cancelled rows are never claimed.
   */
  public fun claimReplyTurn(
    leaseToken: String,
    leaseUntil: Long,
    updatedAt: Long,
    id: String,
    nextAttemptAt: Long,
    leaseUntil_: Long,
  ) {
    driver.execute(-892_502_253, """
        |UPDATE reply_turns SET status = 'running', attemptCount = attemptCount + 1, leaseToken = ?, leaseUntil = ?, updatedAt = ?, lastError = ''
        |WHERE id = ? AND status IN ('pending', 'failed', 'running') AND nextAttemptAt <= ?
        |AND (status != 'running' OR leaseUntil <= ?)
        """.trimMargin(), 6) {
          bindString(0, leaseToken)
          bindLong(1, leaseUntil)
          bindLong(2, updatedAt)
          bindString(3, id)
          bindLong(4, nextAttemptAt)
          bindLong(5, leaseUntil_)
        }
    notifyQueries(-892_502_253) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Records the response message id only for the current lease holder of a running turn. The IS
   * NULL guard keeps the first id set, even across a later claim. Binding null leaves the column
   * null, so a later call can still set it.
   */
  public fun reserveReplyResponseId(
    responseMessageId: Long?,
    updatedAt: Long,
    id: String,
    leaseToken: String,
  ) {
    driver.execute(887_036_114, """
        |UPDATE reply_turns SET responseMessageId = ?, updatedAt = ?
        |WHERE id = ? AND status = 'running' AND leaseToken = ? AND responseMessageId IS NULL
        """.trimMargin(), 4) {
          bindLong(0, responseMessageId)
          bindLong(1, updatedAt)
          bindString(2, id)
          bindString(3, leaseToken)
        }
    notifyQueries(887_036_114) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Marks the turn succeeded and clears the lease, but only for the running row holding the
   * caller's token. A worker whose lease was taken over therefore cannot complete it.
   * responseMessageId and attemptCount are kept.
   */
  public fun completeReplyTurn(
    completedAt: Long,
    updatedAt: Long,
    id: String,
    leaseToken: String,
  ) {
    driver.execute(-747_542_810, """
        |UPDATE reply_turns SET status = 'succeeded', leaseToken = '', leaseUntil = 0, completedAt = ?, updatedAt = ?, lastError = ''
        |WHERE id = ? AND status = 'running' AND leaseToken = ?
        """.trimMargin(), 4) {
          bindLong(0, completedAt)
          bindLong(1, updatedAt)
          bindString(2, id)
          bindString(3, leaseToken)
        }
    notifyQueries(-747_542_810) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Puts the turn back to pending for a retry, with a new due time and the error text.
   * attemptCount is not reset, so it keeps counting the claims made so far. Uses the same token
   * guard as completeReplyTurn.
   */
  public fun releaseReplyTurn(
    nextAttemptAt: Long,
    updatedAt: Long,
    lastError: String,
    id: String,
    leaseToken: String,
  ) {
    driver.execute(-177_022_552, """
        |UPDATE reply_turns SET status = 'pending', leaseToken = '', leaseUntil = 0, nextAttemptAt = ?, updatedAt = ?, lastError = ?
        |WHERE id = ? AND status = 'running' AND leaseToken = ?
        """.trimMargin(), 5) {
          bindLong(0, nextAttemptAt)
          bindLong(1, updatedAt)
          bindString(2, lastError)
          bindString(3, id)
          bindString(4, leaseToken)
        }
    notifyQueries(-177_022_552) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Sets status failed under the same token guard and leaves nextAttemptAt unchanged.
   * claimReplyTurn still accepts failed rows, so a failed turn can be claimed again once it is
   * due. resetFailedMomentReplyTurn is another way back for moment comments.
   */
  public fun failReplyTurn(
    updatedAt: Long,
    lastError: String,
    id: String,
    leaseToken: String,
  ) {
    driver.execute(-1_090_183_519, """
        |UPDATE reply_turns SET status = 'failed', leaseToken = '', leaseUntil = 0, updatedAt = ?, lastError = ?
        |WHERE id = ? AND status = 'running' AND leaseToken = ?
        """.trimMargin(), 4) {
          bindLong(0, updatedAt)
          bindString(1, lastError)
          bindString(2, id)
          bindString(3, leaseToken)
        }
    notifyQueries(-1_090_183_519) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Removes every turn of the session whatever its status or lease. A worker still holding a lease
   * then finds that its token-guarded updates match no row.
   */
  public fun deleteReplyTurnsBySession(sessionId: String) {
    driver.execute(458_286_784, """DELETE FROM reply_turns WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(458_286_784) { emit ->
      emit("reply_turns")
    }
  }

  public fun deleteAllReplyTurns() {
    driver.execute(659_973_882, """DELETE FROM reply_turns""", 0)
    notifyQueries(659_973_882) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * The SQL text depends on nullness, because = NULL matches nothing while IS NULL matches null. A
   * null argument therefore deletes all sourceless turns in every session. The statement
   * identifier is null because the text varies; notifyQueries still uses a fixed one.
   */
  public fun deleteReplyTurnsBySourceMessageId(sourceMessageId: Long?) {
    driver.execute(null, """DELETE FROM reply_turns WHERE sourceMessageId ${ if (sourceMessageId == null) "IS" else "=" } ?""", 1) {
          bindLong(0, sourceMessageId)
        }
    notifyQueries(-2_041_093_167) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Only reply_turns listeners are notified, which still reaches countOrphanedSucceededReplyTurns
   * because it also listens on reply_turns.
   */
  public fun deleteOrphanedSucceededReplyTurns() {
    driver.execute(-901_189_037, """
        |DELETE FROM reply_turns
        |WHERE sourceMessageId IS NOT NULL
        |  AND status = 'succeeded'
        |  AND NOT EXISTS (
        |      SELECT 1 FROM chat_messages m
        |      WHERE m.id = reply_turns.sourceMessageId AND m.sessionId = reply_turns.sessionId
        |  )
        """.trimMargin(), 0)
    notifyQueries(-901_189_037) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Cancels a turn that is pending, failed or running without checking the lease token, so it can
   * stop a turn another worker holds. That worker's later guarded updates then match nothing.
   * Succeeded or cancelled rows stay as they are.
   */
  public fun cancelReplyTurn(
    updatedAt: Long,
    lastError: String,
    id: String,
  ) {
    driver.execute(952_846_533, """
        |UPDATE reply_turns SET status = 'cancelled', leaseToken = '', leaseUntil = 0, updatedAt = ?, lastError = ?
        |WHERE id = ? AND status IN ('pending', 'failed', 'running')
        """.trimMargin(), 3) {
          bindLong(0, updatedAt)
          bindString(1, lastError)
          bindString(2, id)
        }
    notifyQueries(952_846_533) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Gives a failed moment comment turn a fresh start: pending, attemptCount 0, a new due time and
   * no error. The lease fields are not written, since failReplyTurn already cleared them. Other
   * surfaces and statuses are untouched.
   */
  public fun resetFailedMomentReplyTurn(
    nextAttemptAt: Long,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(-654_642_749, """
        |UPDATE reply_turns SET status = 'pending', attemptCount = 0, nextAttemptAt = ?, updatedAt = ?, lastError = ''
        |WHERE id = ? AND surface = 'moment_comment' AND status = 'failed'
        """.trimMargin(), 3) {
          bindLong(0, nextAttemptAt)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-654_642_749) { emit ->
      emit("reply_turns")
    }
  }

  /**
   * Registers on reply_turns, so notifyQueries for that table marks this query for re-execution;
   * execute binds id on each run.
   */
  private inner class GetReplyTurnQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reply_turns", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reply_turns", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_954_295_609,
        """SELECT reply_turns.id, reply_turns.sessionId, reply_turns.surface, reply_turns.triggerKind, reply_turns.sourceMessageId, reply_turns.autoPlanToken, reply_turns.mode, reply_turns.status, reply_turns.attemptCount, reply_turns.nextAttemptAt, reply_turns.leaseToken, reply_turns.leaseUntil, reply_turns.responseMessageId, reply_turns.lastError, reply_turns.createdAt, reply_turns.updatedAt, reply_turns.completedAt FROM reply_turns WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ReplyTurns.sq:getReplyTurn"
  }

  private inner class GetReplyTurnBySourceQuery<out T : Any>(
    public val sessionId: String,
    public val sourceMessageId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reply_turns", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reply_turns", listener = listener)
    }

    /**
     * bindLong with a null sourceMessageId binds SQL NULL, which the IS form matches. Because the
     * SQL text differs between the two cases, no fixed statement identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT reply_turns.id, reply_turns.sessionId, reply_turns.surface, reply_turns.triggerKind, reply_turns.sourceMessageId, reply_turns.autoPlanToken, reply_turns.mode, reply_turns.status, reply_turns.attemptCount, reply_turns.nextAttemptAt, reply_turns.leaseToken, reply_turns.leaseUntil, reply_turns.responseMessageId, reply_turns.lastError, reply_turns.createdAt, reply_turns.updatedAt, reply_turns.completedAt FROM reply_turns WHERE sessionId = ? AND sourceMessageId ${ if (sourceMessageId == null) "IS" else "=" } ?""",
        mapper, 2) {
      bindString(0, sessionId)
      bindLong(1, sourceMessageId)
    }

    override fun toString(): String = "ReplyTurns.sq:getReplyTurnBySource"
  }

  private inner class IsReplyTurnOwnedQuery<out T : Any>(
    public val id: String,
    public val leaseToken: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reply_turns", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reply_turns", listener = listener)
    }

    /**
     * COUNT(*) > 0 always yields one row holding 0 or 1, never NULL, so the !! in isReplyTurnOwned
     * always has a value to read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_992_176_752,
        """SELECT COUNT(*) > 0 FROM reply_turns WHERE id = ? AND status = 'running' AND leaseToken = ?""",
        mapper, 2) {
      bindString(0, id)
      bindString(1, leaseToken)
    }

    override fun toString(): String = "ReplyTurns.sq:isReplyTurnOwned"
  }

  private inner class SelectRetryableReplyTurnsQuery<out T : Any>(
    public val since: Long,
    public val now: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reply_turns", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reply_turns", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-389_883_030, """
    |SELECT id FROM reply_turns
    |WHERE triggerKind = 'manual'
    |  AND status IN ('pending', 'failed', 'running')
    |  AND createdAt >= ?
    |  AND nextAttemptAt <= ?
    |  AND (status != 'running' OR leaseUntil <= ?)
    |ORDER BY createdAt ASC
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      // now is bound twice, once for the due check and once for the lease-expiry check, so both
      // compare against the same instant.
      bindLong(0, since)
      bindLong(1, now)
      bindLong(2, now)
      bindLong(3, limit)
    }

    override fun toString(): String = "ReplyTurns.sq:selectRetryableReplyTurns"
  }

  private inner class GetMomentReplyTurnsQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reply_turns", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reply_turns", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_123_543_546,
        """SELECT reply_turns.id, reply_turns.sessionId, reply_turns.surface, reply_turns.triggerKind, reply_turns.sourceMessageId, reply_turns.autoPlanToken, reply_turns.mode, reply_turns.status, reply_turns.attemptCount, reply_turns.nextAttemptAt, reply_turns.leaseToken, reply_turns.leaseUntil, reply_turns.responseMessageId, reply_turns.lastError, reply_turns.createdAt, reply_turns.updatedAt, reply_turns.completedAt FROM reply_turns WHERE surface = 'moment_comment' AND sessionId = ? ORDER BY createdAt ASC""",
        mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "ReplyTurns.sq:getMomentReplyTurns"
  }
}
