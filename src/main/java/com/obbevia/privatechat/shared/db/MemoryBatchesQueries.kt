/*
 * Reads and writes the memory_batches table through a SqlDriver. The owner lookup returns a lazy
 * Query whose rows are mapped either by a caller-supplied mapper or into Memory_batches. Each
 * write runs its statement first and then calls notifyQueries with "memory_batches". Queries that
 * registered a listener on that same table name are then told to re-run.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MemoryBatchesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 11 follow the column order of the SELECT in GetMemoryBatchesByOwnerQuery,
   * so the two must change together. Each !! makes a NULL in any column throw instead of reaching
   * the mapper.
   */
  public fun <T : Any> getMemoryBatchesByOwner(
    ownerType: String,
    ownerId: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      sourceKind: String,
      targetLevel: String,
      inputCount: Long,
      outputCount: Long,
      windowStart: Long,
      windowEnd: Long,
      promptVersion: String,
      status: String,
      createdAt: Long,
    ) -> T,
  ): Query<T> = GetMemoryBatchesByOwnerQuery(ownerType, ownerId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * The trailing underscores keep the lambda parameters from shadowing this function's ownerType
   * and ownerId arguments.
   */
  public fun getMemoryBatchesByOwner(ownerType: String, ownerId: String): Query<Memory_batches> =
      getMemoryBatchesByOwner(ownerType, ownerId) { id, ownerType_, ownerId_, sourceKind,
      targetLevel, inputCount, outputCount, windowStart, windowEnd, promptVersion, status,
      createdAt ->
    Memory_batches(
      id,
      ownerType_,
      ownerId_,
      sourceKind,
      targetLevel,
      inputCount,
      outputCount,
      windowStart,
      windowEnd,
      promptVersion,
      status,
      createdAt
    )
  }

  public fun insertMemoryBatch(
    ownerType: String,
    ownerId: String,
    sourceKind: String,
    targetLevel: String,
    inputCount: Long,
    outputCount: Long,
    windowStart: Long,
    windowEnd: Long,
    promptVersion: String,
    status: String,
    createdAt: Long,
  ) {
    // INSERT OR REPLACE deletes any row that clashes with a uniqueness constraint and inserts this
    // one in its place. The column list leaves out id, so the table supplies it. The number passed
    // first is the statement identifier SQLDelight hands to the driver, and notifyQueries reuses
    // it.
    driver.execute(1422582649, """
        |INSERT OR REPLACE INTO memory_batches(ownerType, ownerId, sourceKind, targetLevel, inputCount, outputCount, windowStart, windowEnd, promptVersion, status, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indexes are zero-based and follow the placeholder order, and the count of 11
          // passed above must match.
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, sourceKind)
          bindString(3, targetLevel)
          bindLong(4, inputCount)
          bindLong(5, outputCount)
          bindLong(6, windowStart)
          bindLong(7, windowEnd)
          bindString(8, promptVersion)
          bindString(9, status)
          bindLong(10, createdAt)
        }
    // Notifying only after the statement has run means listeners re-query data that already
    // includes the write.
    notifyQueries(1422582649) { emit ->
      emit("memory_batches")
    }
  }

  /**
   * Removes every sourceKind for the owner. When no row matches, nothing is deleted, but listeners
   * are still notified.
   */
  public fun deleteMemoryBatchesByOwner(ownerType: String, ownerId: String) {
    driver.execute(1629579943,
        """DELETE FROM memory_batches WHERE ownerType = ? AND ownerId = ?""", 2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
    notifyQueries(1629579943) { emit ->
      emit("memory_batches")
    }
  }

  public fun deletePrivateMemoryBatchesByOwner(ownerType: String, ownerId: String) {
    // Only rows whose sourceKind is exactly 'PRIVATE_CHAT' are removed, and the owner's other
    // kinds stay.
    driver.execute(-1713820122,
        """DELETE FROM memory_batches WHERE ownerType = ? AND ownerId = ? AND sourceKind = 'PRIVATE_CHAT'""",
        2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
    notifyQueries(-1713820122) { emit ->
      emit("memory_batches")
    }
  }

  public fun deleteAllMemoryBatches() {
    // The statement has no placeholders, so it passes a parameter count of 0 and no binder.
    driver.execute(-1715609800, """DELETE FROM memory_batches""", 0)
    notifyQueries(-1715609800) { emit ->
      emit("memory_batches")
    }
  }

  /**
   * As an inner class it uses the outer driver, and it keeps ownerType and ownerId so they are
   * bound again on each execute.
   */
  private inner class GetMemoryBatchesByOwnerQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by table name, so a write for any owner re-triggers this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("memory_batches", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_batches", listener = listener)
    }

    /**
     * Rows come back newest first, so a batch with createdAt 200 precedes one with 100, and the
     * order of ties is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-941800348,
        """SELECT memory_batches.id, memory_batches.ownerType, memory_batches.ownerId, memory_batches.sourceKind, memory_batches.targetLevel, memory_batches.inputCount, memory_batches.outputCount, memory_batches.windowStart, memory_batches.windowEnd, memory_batches.promptVersion, memory_batches.status, memory_batches.createdAt FROM memory_batches WHERE ownerType = ? AND ownerId = ? ORDER BY createdAt DESC""",
        mapper, 2) {
      bindString(0, ownerType)
      bindString(1, ownerId)
    }

    override fun toString(): String = "MemoryBatches.sq:getMemoryBatchesByOwner"
  }
}
