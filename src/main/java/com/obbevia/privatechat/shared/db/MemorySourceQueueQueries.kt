/*
 * Keeps a SQLite-backed work queue of memory sources in the table memory_source_queue, through
 * which workers find due rows, claim them under a lease and token, and finish, retry, release,
 * fail or skip them. Each row moves between the statuses pending, retry_waiting, running,
 * succeeded, failed and skipped, and the flags processedL1 and processedVector record completion.
 * Reads are Query objects that listen on the table name; every write calls notifyQueries with that
 * same name, so listening queries re-run after any change, even one that touched no rows. Claim,
 * renew and finish statements match on claimToken, so only the worker whose token is stored can
 * move a claimed row on. Several delete statements clear rows by owner, session, source or age.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement runs on the one driver passed in, so the class shares that driver's connection
 * and its TransacterImpl transactions with anything else built on it.
 */
class MemorySourceQueueQueries(
    driver: SqlDriver,
) : TransacterImpl(driver)  {

    /**
     * Finds rows a worker may take now: not yet processedL1, in pending, retry_waiting or running,
     * due by nextRetryAt, and, if running, only once leaseUntil has passed the second bound. For
     * example, with both bounds 1000, a running row with leaseUntil 900 is returned but one with
     * 1200 is not. Rows come oldest timestamp first, ties by id, and value caps the count, so
     * value 10 yields at most 10 rows. Cursor indexes follow the select list order, and each !!
     * throws if that column holds NULL.
     */
    fun <T : Any> getPendingMemorySources(
        nextRetryAt: Long,
        leaseUntil: Long,
        value: Long,
        mapper: (id: Long, sourceKind: String, ownerType: String, ownerId: String, sourceRefId: String, contentText: String, timestamp: Long, processedL1: Long, processedVector: Long, status: String, retryCount: Long, nextRetryAt: Long, leaseUntil: Long, claimToken: String, lastError: String, createdAt: Long) -> T,
    ): Query<T> = GetPendingMemorySourcesQuery(nextRetryAt, leaseUntil, value) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getString(13)!!,
            cursor.getString(14)!!,
            cursor.getLong(15)!!
        )
    }

    /**
     * Builds Memory_source_queue objects from the generic overload; the trailing underscores only
     * keep the lambda parameters apart from this method's own nextRetryAt and leaseUntil.
     */
    fun getPendingMemorySources(nextRetryAt: Long, leaseUntil: Long, value_: Long): Query<Memory_source_queue> = getPendingMemorySources(nextRetryAt, leaseUntil, value_) { id, sourceKind, ownerType, ownerId, sourceRefId, contentText, timestamp, processedL1, processedVector, status, retryCount, nextRetryAt_, leaseUntil_, claimToken, lastError, createdAt ->
      Memory_source_queue(
          id,
          sourceKind,
          ownerType,
          ownerId,
          sourceRefId,
          contentText,
          timestamp,
          processedL1,
          processedVector,
          status,
          retryCount,
          nextRetryAt_,
          leaseUntil_,
          claimToken,
          lastError,
          createdAt
      )
    }

    /**
     * Looks for any row, whatever its status, equal on all six identifying fields. LIMIT 1 with no
     * ORDER BY means that when several rows match, which id comes back is not fixed.
     */
    fun getMemorySourceId(
        sourceKind: String,
        ownerType: String,
        ownerId: String,
        sourceRefId: String,
        contentText: String,
        timestamp: Long,
    ): Query<Long> = GetMemorySourceIdQuery(sourceKind, ownerType, ownerId, sourceRefId, contentText, timestamp) { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Reads only status and processedL1 for one id; an id with no row gives an empty result rather
     * than an error.
     */
    fun <T : Any> getMemorySourceStatus(id: Long, mapper: (status: String, processedL1: Long) -> T): Query<T> = GetMemorySourceStatusQuery(id) { cursor ->
      mapper(
          cursor.getString(0)!!,
          cursor.getLong(1)!!
      )
    }

    fun getMemorySourceStatus(id: Long): Query<GetMemorySourceStatus> = getMemorySourceStatus(id) { status, processedL1 ->
      GetMemorySourceStatus(
          status,
          processedL1
      )
    }

    /**
     * Like getMemorySourceId, but matches only rows still waiting or in progress (processedL1 = 0
     * and a claimable status), and ORDER BY id returns the oldest such row when there are several.
     */
    fun getUnfinishedMemorySourceId(
        sourceKind: String,
        ownerType: String,
        ownerId: String,
        sourceRefId: String,
        contentText: String,
        timestamp: Long,
    ): Query<Long> = GetUnfinishedMemorySourceIdQuery(sourceKind, ownerType, ownerId, sourceRefId, contentText, timestamp) { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Returns the id of the row most recently inserted on the same connection.
     */
    fun getLastInsertedMemorySourceId(): ExecutableQuery<Long> = Query(1892718022, driver, "MemorySourceQueue.sq", "getLastInsertedMemorySourceId", "SELECT last_insert_rowid()", { cursor ->
      cursor.getLong(0)!!
    })

    /**
     * Reads the token now stored on a row, which lets a worker compare it with its own after a
     * claim, since the claim statements return nothing.
     */
    fun getMemorySourceClaimToken(id: Long): Query<String> = GetMemorySourceClaimTokenQuery(id) { cursor ->
      cursor.getString(0)!!
    }

    /**
     * INSERT OR IGNORE drops the row without an error if a table constraint rejects it. In SQLite
     * an ignored insert leaves last_insert_rowid unchanged, so after this call
     * getLastInsertedMemorySourceId may report an earlier row; getMemorySourceId finds the row
     * that already exists.
     */
    fun insertMemorySource(
        sourceKind: String,
        ownerType: String,
        ownerId: String,
        sourceRefId: String,
        contentText: String,
        timestamp: Long,
        processedL1: Long,
        processedVector: Long,
        status: String,
        retryCount: Long,
        nextRetryAt: Long,
        leaseUntil: Long,
        claimToken: String,
        lastError: String,
        createdAt: Long,
    ) {
        driver.execute(477176074, """
        |INSERT OR IGNORE INTO memory_source_queue(sourceKind, ownerType, ownerId, sourceRefId, contentText, timestamp, processedL1, processedVector, status, retryCount, nextRetryAt, leaseUntil, claimToken, lastError, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Bind indexes are zero-based and must follow the column list order of the INSERT above.
          bindString(0, sourceKind)
          bindString(1, ownerType)
          bindString(2, ownerId)
          bindString(3, sourceRefId)
          bindString(4, contentText)
          bindLong(5, timestamp)
          bindLong(6, processedL1)
          bindLong(7, processedVector)
          bindString(8, status)
          bindLong(9, retryCount)
          bindLong(10, nextRetryAt)
          bindLong(11, leaseUntil)
          bindString(12, claimToken)
          bindString(13, lastError)
          bindLong(14, createdAt)
        }
        // Notifies listeners on memory_source_queue even if the insert was ignored.
        notifyQueries(477176074) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Sets only the flag and leaves status, lease and token alone; once it is 1 the row no longer
     * passes the processedL1 = 0 filter of the pending and claim statements.
     */
    fun markMemorySourceProcessedL1(id: Long) {
        driver.execute(-1912411659, "UPDATE memory_source_queue SET processedL1 = 1 WHERE id = ?", 1) {
          bindLong(0, id)
        }
        notifyQueries(-1912411659) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Sets the vector flag directly, while completeMemorySource and refreshSourceVectorCompletion
     * derive it from memory_items.
     */
    fun markMemorySourceProcessedVector(id: Long) {
        driver.execute(-1308695053, "UPDATE memory_source_queue SET processedVector = 1 WHERE id = ?", 1) {
          bindLong(0, id)
        }
        notifyQueries(-1308695053) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Takes a row under the same due and lease rules as getPendingMemorySources, so a running row
     * whose lease has run out can be taken over by a new token. The first leaseUntil is the new
     * lease end written to the row, and leaseUntil_ is the bound an old lease must not exceed. If
     * another worker claimed the row first, the WHERE fails, no row changes and nothing is
     * reported here.
     */
    fun claimMemorySource(leaseUntil: Long, claimToken: String, id: Long, nextRetryAt: Long, leaseUntil_: Long) {
        driver.execute(1366984963, """
        |UPDATE memory_source_queue
        |SET status = 'running', leaseUntil = ?, claimToken = ?
        |WHERE id = ?
        |  AND processedL1 = 0
        |  AND status IN ('pending', 'retry_waiting', 'running')
        |  AND nextRetryAt <= ?
        |  AND (status != 'running' OR leaseUntil <= ?)
        """.trimMargin(), 5) {
          // Bind order follows the placeholders: the two SET values first, then id and the two
          // time bounds.
          bindLong(0, leaseUntil)
          bindString(1, claimToken)
          bindLong(2, id)
          bindLong(3, nextRetryAt)
          bindLong(4, leaseUntil_)
        }
        notifyQueries(1366984963) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Stricter than claimMemorySource: status running is not accepted, so a row held by anyone,
     * even under an expired lease, cannot be claimed through this method.
     */
    fun claimMemorySourceById(leaseUntil: Long, claimToken: String, id: Long, nextRetryAt: Long) {
        driver.execute(-1890050187, """
        |UPDATE memory_source_queue
        |SET status = 'running', leaseUntil = ?, claimToken = ?
        |WHERE id = ?
        |  AND processedL1 = 0
        |  AND status IN ('pending', 'retry_waiting')
        |  AND nextRetryAt <= ?
        """.trimMargin(), 4) {
          bindLong(0, leaseUntil)
          bindString(1, claimToken)
          bindLong(2, id)
          bindLong(3, nextRetryAt)
        }
        notifyQueries(-1890050187) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Extends the lease only while the caller's token is still stored and the row is running. If
     * another worker has taken the row over, nothing changes, and the old holder can see this by
     * reading the token back.
     */
    fun renewMemorySourceLease(leaseUntil: Long, id: Long, claimToken: String) {
        driver.execute(538470630, """
        |UPDATE memory_source_queue SET leaseUntil = ?
        |WHERE id = ? AND claimToken = ? AND status = 'running'
        """.trimMargin(), 3) {
          bindLong(0, leaseUntil)
          bindLong(1, id)
          bindString(2, claimToken)
        }
        notifyQueries(538470630) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Finishes a claimed row: processedL1 becomes 1, status succeeded, and lease, token and error
     * are cleared, so the old token no longer matches any later call.
     */
    fun completeMemorySource(id: Long, claimToken: String) {
        // processedVector is 0 while any active memory_items row for the same sourceKind and
        // sourceRefId has an empty vectorId, and 1 otherwise, including when no such item exists.
        driver.execute(-271722934, """
        |UPDATE memory_source_queue
        |SET processedL1 = 1,
        |processedVector = CASE WHEN EXISTS (
        |    SELECT 1 FROM memory_items WHERE sourceKind = memory_source_queue.sourceKind
        |    AND sourceRefId = memory_source_queue.sourceRefId AND status = 'active' AND vectorId = ''
        |) THEN 0 ELSE 1 END,
        |status = 'succeeded', leaseUntil = 0, claimToken = '', lastError = ''
        |WHERE id = ? AND claimToken = ?
        """.trimMargin(), 2) {
          bindLong(0, id)
          bindString(1, claimToken)
        }
        notifyQueries(-271722934) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Sends a claimed row back for another try: retryCount goes up by one and the row becomes due
     * again once nextRetryAt is reached. For example, a row with retryCount 2 has 3 after this
     * call.
     */
    fun retryMemorySource(nextRetryAt: Long, lastError: String, id: Long, claimToken: String) {
        driver.execute(-1431649937, """
        |UPDATE memory_source_queue
        |SET status = 'retry_waiting', retryCount = retryCount + 1, nextRetryAt = ?, leaseUntil = 0, claimToken = '', lastError = ?
        |WHERE id = ? AND claimToken = ?
        """.trimMargin(), 4) {
          bindLong(0, nextRetryAt)
          bindString(1, lastError)
          bindLong(2, id)
          bindString(3, claimToken)
        }
        notifyQueries(-1431649937) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Returns a claimed row to pending without raising retryCount, unlike retryMemorySource; the
     * row is due again from nextRetryAt.
     */
    fun releaseMemorySource(nextRetryAt: Long, lastError: String, id: Long, claimToken: String) {
        driver.execute(-545271410, """
        |UPDATE memory_source_queue
        |SET status = 'pending', nextRetryAt = ?, leaseUntil = 0, claimToken = '', lastError = ?
        |WHERE id = ? AND claimToken = ?
        """.trimMargin(), 4) {
          bindLong(0, nextRetryAt)
          bindString(1, lastError)
          bindLong(2, id)
          bindString(3, claimToken)
        }
        notifyQueries(-545271410) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * failed is outside the statuses the pending and claim statements accept, so the row is not
     * picked up again; processedL1 stays as it was.
     */
    fun failMemorySource(lastError: String, id: Long, claimToken: String) {
        driver.execute(-497610961, """
        |UPDATE memory_source_queue
        |SET status = 'failed', leaseUntil = 0, claimToken = '', lastError = ?
        |WHERE id = ? AND claimToken = ?
        """.trimMargin(), 3) {
          bindString(0, lastError)
          bindLong(1, id)
          bindString(2, claimToken)
        }
        notifyQueries(-497610961) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Same as failMemorySource but with status skipped, which is also never claimed again.
     */
    fun skipMemorySource(lastError: String, id: Long, claimToken: String) {
        driver.execute(-1822583792, """
        |UPDATE memory_source_queue
        |SET status = 'skipped', leaseUntil = 0, claimToken = '', lastError = ?
        |WHERE id = ? AND claimToken = ?
        """.trimMargin(), 3) {
          bindString(0, lastError)
          bindLong(1, id)
          bindString(2, claimToken)
        }
        notifyQueries(-1822583792) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Removes rows of every kind and status for one owner, including rows a worker holds at that
     * moment.
     */
    fun deleteMemorySourcesByOwner(ownerType: String, ownerId: String) {
        driver.execute(-1777131099, "DELETE FROM memory_source_queue WHERE ownerType = ? AND ownerId = ?", 2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
        notifyQueries(-1777131099) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Narrows the owner delete to one sourceKind.
     */
    fun deleteMemorySourcesByOwnerAndKind(
        ownerType: String,
        ownerId: String,
        sourceKind: String,
    ) {
        driver.execute(692496550, "DELETE FROM memory_source_queue WHERE ownerType = ? AND ownerId = ? AND sourceKind = ?", 3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, sourceKind)
        }
        notifyQueries(692496550) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Same as deleteMemorySourcesByOwnerAndKind with sourceKind fixed to PRIVATE_CHAT.
     */
    fun deletePrivateRelationshipSources(ownerType: String, ownerId: String) {
        driver.execute(-1960796067, "DELETE FROM memory_source_queue WHERE ownerType = ? AND ownerId = ? AND sourceKind = 'PRIVATE_CHAT'", 2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
        notifyQueries(-1960796067) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Removes rows whose sourceRefId equals the session id, and PRIVATE_CHAT rows whose
     * sourceRefId starts with the session id followed by :epoch.
     */
    fun deleteMemorySourcesBySession(sessionId: String) {
        // The prefix test cuts sourceRefId to the id length plus the six characters of :epoch.
        // With session id s1 it takes 8 characters, so s1:epoch3 is cut to s1:epoch and matches,
        // while s10:epoch is cut to s10:epoc and does not.
        driver.execute(318749960, """
        |DELETE FROM memory_source_queue
        |WHERE sourceRefId = ?
        |OR (sourceKind = 'PRIVATE_CHAT' AND substr(sourceRefId, 1, length(?) + 6) = ? || ':epoch')
        """.trimMargin(), 3) {
          // The same session id is bound three times because the statement uses it in three
          // places.
          bindString(0, sessionId)
          bindString(1, sessionId)
          bindString(2, sessionId)
        }
        notifyQueries(318749960) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Exact match on both kind and reference id.
     */
    fun deleteMemorySourcesBySource(sourceKind: String, sourceRefId: String) {
        driver.execute(850859881, "DELETE FROM memory_source_queue WHERE sourceKind = ? AND sourceRefId = ?", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
        notifyQueries(850859881) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * sourceRefId is passed straight to LIKE, so it matches as a prefix only if the caller adds a
     * trailing %, and any % or _ inside it also act as wildcards. SQLite LIKE is case-insensitive
     * for ASCII letters by default.
     */
    fun deleteMemorySourcesBySourcePrefix(sourceKind: String, sourceRefId: String) {
        driver.execute(-30293157, "DELETE FROM memory_source_queue WHERE sourceKind = ? AND sourceRefId LIKE ?", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
        notifyQueries(-30293157) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Deletes one row whatever its status or claim.
     */
    fun deleteMemorySource(id: Long) {
        driver.execute(246417660, "DELETE FROM memory_source_queue WHERE id = ?", 1) {
          bindLong(0, id)
        }
        notifyQueries(246417660) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Empties the whole queue and notifies all listening queries.
     */
    fun deleteAllMemorySources() {
        driver.execute(1803314134, "DELETE FROM memory_source_queue", 0)
        notifyQueries(1803314134) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Removes only rows with processedL1 = 1 and createdAt strictly before the cutoff. A cutoff of
     * 1000 keeps a row created at 1000; failed or skipped rows are kept unless their flag was set.
     */
    fun deleteProcessedMemorySourcesBefore(createdAt: Long) {
        driver.execute(1309140008, "DELETE FROM memory_source_queue WHERE processedL1 = 1 AND createdAt < ?", 1) {
          bindLong(0, createdAt)
        }
        notifyQueries(1309140008) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Recomputes processedVector with the same memory_items test as completeMemorySource, but only
     * for rows of this source that already have processedL1 = 1, so unfinished rows keep their
     * flag.
     */
    fun refreshSourceVectorCompletion(sourceKind: String, sourceRefId: String) {
        driver.execute(-1569936864, """
        |UPDATE memory_source_queue SET processedVector =
        |CASE WHEN EXISTS (SELECT 1 FROM memory_items
        |    WHERE sourceKind = memory_source_queue.sourceKind AND sourceRefId = memory_source_queue.sourceRefId
        |    AND status = 'active' AND vectorId = '') THEN 0 ELSE 1 END
        |WHERE processedL1 = 1 AND sourceKind = ? AND sourceRefId = ?
        """.trimMargin(), 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
        notifyQueries(-1569936864) { emit ->
          emit("memory_source_queue")
        }
    }

    /**
     * Each read query stores its arguments so execute can bind them again every time the query
     * re-runs after a notification.
     */
    private inner class GetMemorySourceClaimTokenQuery<out T : Any>(
        @get:JvmName("getId")
        public val id: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listening on the table name ties this query to the notifyQueries calls of every write
       * method above.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("memory_source_queue", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("memory_source_queue", listener = listener)
      }

      /**
       * An id with no row gives an empty result.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1358330586, """SELECT claimToken FROM memory_source_queue WHERE id = ?""", mapper, 1) {
        bindLong(0, id)
      }

      override fun toString(): String = "MemorySourceQueue.sq:getMemorySourceClaimToken"
    }

    /**
     * Holds the six fields that getMemorySourceId compares.
     */
    private inner class GetMemorySourceIdQuery<out T : Any>(
        @get:JvmName("getSourceKind")
        public val sourceKind: String,
        @get:JvmName("getOwnerType")
        public val ownerType: String,
        @get:JvmName("getOwnerId")
        public val ownerId: String,
        @get:JvmName("getSourceRefId")
        public val sourceRefId: String,
        @get:JvmName("getContentText")
        public val contentText: String,
        @get:JvmName("getTimestamp")
        public val timestamp: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("memory_source_queue", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("memory_source_queue", listener = listener)
      }

      /**
       * Every one of the six columns must be equal; a change in contentText or timestamp alone
       * counts as a different source.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-667505192, """
          |SELECT id FROM memory_source_queue
          |WHERE sourceKind = ? AND ownerType = ? AND ownerId = ? AND sourceRefId = ?
          |  AND contentText = ? AND timestamp = ?
          |LIMIT 1
          """.trimMargin(), mapper, 6) {
        bindString(0, sourceKind)
        bindString(1, ownerType)
        bindString(2, ownerId)
        bindString(3, sourceRefId)
        bindString(4, contentText)
        bindLong(5, timestamp)
      }

      override fun toString(): String = "MemorySourceQueue.sq:getMemorySourceId"
    }

    /**
     * Backs getMemorySourceStatus.
     */
    private inner class GetMemorySourceStatusQuery<out T : Any>(
        @get:JvmName("getId")
        public val id: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("memory_source_queue", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("memory_source_queue", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1897646639, """SELECT status, processedL1 FROM memory_source_queue WHERE id = ?""", mapper, 1) {
        bindLong(0, id)
      }

      override fun toString(): String = "MemorySourceQueue.sq:getMemorySourceStatus"
    }

    /**
     * value is the row limit bound to LIMIT.
     */
    private inner class GetPendingMemorySourcesQuery<out T : Any>(
        @get:JvmName("getNextRetryAt")
        public val nextRetryAt: Long,
        @get:JvmName("getLeaseUntil")
        public val leaseUntil: Long,
        @get:JvmName("getValue")
        public val value: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("memory_source_queue", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("memory_source_queue", listener = listener)
      }

      /**
       * The column list sets the cursor indexes used by the mapper in getPendingMemorySources, so
       * the two must change together.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(333701505, """
          |SELECT memory_source_queue.id, memory_source_queue.sourceKind, memory_source_queue.ownerType, memory_source_queue.ownerId, memory_source_queue.sourceRefId, memory_source_queue.contentText, memory_source_queue.timestamp, memory_source_queue.processedL1, memory_source_queue.processedVector, memory_source_queue.status, memory_source_queue.retryCount, memory_source_queue.nextRetryAt, memory_source_queue.leaseUntil, memory_source_queue.claimToken, memory_source_queue.lastError, memory_source_queue.createdAt FROM memory_source_queue
          |WHERE processedL1 = 0
          |  AND status IN ('pending', 'retry_waiting', 'running')
          |  AND nextRetryAt <= ?
          |  AND (status != 'running' OR leaseUntil <= ?)
          |ORDER BY timestamp ASC, id ASC
          |LIMIT ?
          """.trimMargin(), mapper, 3) {
        // The first bound applies to nextRetryAt and the second only to the lease of running rows.
        bindLong(0, nextRetryAt)
        bindLong(1, leaseUntil)
        bindLong(2, value)
      }

      override fun toString(): String = "MemorySourceQueue.sq:getPendingMemorySources"
    }

    /**
     * Holds the same six fields as GetMemorySourceIdQuery for the unfinished-row lookup.
     */
    private inner class GetUnfinishedMemorySourceIdQuery<out T : Any>(
        @get:JvmName("getSourceKind")
        public val sourceKind: String,
        @get:JvmName("getOwnerType")
        public val ownerType: String,
        @get:JvmName("getOwnerId")
        public val ownerId: String,
        @get:JvmName("getSourceRefId")
        public val sourceRefId: String,
        @get:JvmName("getContentText")
        public val contentText: String,
        @get:JvmName("getTimestamp")
        public val timestamp: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("memory_source_queue", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("memory_source_queue", listener = listener)
      }

      /**
       * Adds the unfinished filter to the six-field match and orders by id, so the earliest queued
       * duplicate is returned.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2031090563, """
          |SELECT id FROM memory_source_queue
          |WHERE sourceKind = ? AND ownerType = ? AND ownerId = ? AND sourceRefId = ?
          |  AND contentText = ? AND timestamp = ?
          |  AND processedL1 = 0 AND status IN ('pending', 'retry_waiting', 'running')
          |ORDER BY id ASC
          |LIMIT 1
          """.trimMargin(), mapper, 6) {
        bindString(0, sourceKind)
        bindString(1, ownerType)
        bindString(2, ownerId)
        bindString(3, sourceRefId)
        bindString(4, contentText)
        bindLong(5, timestamp)
      }

      override fun toString(): String = "MemorySourceQueue.sq:getUnfinishedMemorySourceId"
    }
}
