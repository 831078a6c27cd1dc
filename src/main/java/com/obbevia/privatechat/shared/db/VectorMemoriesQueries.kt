/*
 * Stores and reads rows of the vector_memories table through a SqlDriver. Each generic read method
 * returns a lazy Query built from one of the private inner query classes. That query runs its SQL
 * only when executed, binds its stored arguments in placeholder order, and passes each cursor row
 * to a mapper that reads the thirteen columns by position. Each write runs one statement through
 * driver.execute, then calls notifyQueries with vector_memories, the same key every inner query
 * listens on, so live queries re-run after any write made here. The Vector_memories overloads only
 * plug a row-building mapper into the generic versions.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Gets transaction support from TransacterImpl over the same driver, so callers can group several
 * of these writes in one transaction; every query and statement below uses this driver.
 */
public class VectorMemoriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every row for one owner, newest first by createdAt, with no filter on expiresAt or
   * embeddingSignature, so expired rows and rows of any embedding signature come back too. The
   * mapper receives columns by position 0 to 12, matching the SELECT list in
   * GetVectorMemoriesByOwnerQuery; reordering one side without the other hands values to the wrong
   * parameters, and a NULL in any column makes its !! throw.
   */
  public fun <T : Any> getVectorMemoriesByOwner(
    ownerType: String,
    ownerId: String,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetVectorMemoriesByOwnerQuery(ownerType, ownerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Same read as the generic overload, with a mapper that builds one Vector_memories per row in
   * column order.
   */
  public fun getVectorMemoriesByOwner(ownerType: String, ownerId: String): Query<Vector_memories> =
      getVectorMemoriesByOwner(ownerType, ownerId) { id, ownerType_, ownerId_, sourceType,
      sourceId, content, importance, embeddingJson, tags, visibility, embeddingSignature,
      createdAt, expiresAt ->
    Vector_memories(
      id,
      ownerType_,
      ownerId_,
      sourceType,
      sourceId,
      content,
      importance,
      embeddingJson,
      tags,
      visibility,
      embeddingSignature,
      createdAt,
      expiresAt
    )
  }

  /**
   * Candidate search for one owner: value is bound as the LIMIT, and expiresAt is an exclusive
   * lower bound, so rows must expire strictly later. createdAt and importance are inclusive
   * minimums, and embeddingSignature must match exactly. Rows come back ranked by source tier,
   * then importance, then recency, as set out in GetVectorCandidatesByOwnerQuery.
   */
  public fun <T : Any> getVectorCandidatesByOwner(
    ownerType: String,
    ownerId: String,
    expiresAt: Long,
    createdAt: Long,
    importance: Double,
    embeddingSignature: String,
    value: Long,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetVectorCandidatesByOwnerQuery(ownerType, ownerId, expiresAt, createdAt,
      importance, embeddingSignature, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Passes value_ through as the row limit and builds a Vector_memories for each returned row.
   */
  public fun getVectorCandidatesByOwner(
    ownerType: String,
    ownerId: String,
    expiresAt: Long,
    createdAt: Long,
    importance: Double,
    embeddingSignature: String,
    value_: Long,
  ): Query<Vector_memories> = getVectorCandidatesByOwner(ownerType, ownerId, expiresAt, createdAt,
      importance, embeddingSignature, value_) { id, ownerType_, ownerId_, sourceType, sourceId,
      content, importance_, embeddingJson, tags, visibility, embeddingSignature_, createdAt_,
      expiresAt_ ->
    Vector_memories(
      id,
      ownerType_,
      ownerId_,
      sourceType,
      sourceId,
      content,
      importance_,
      embeddingJson,
      tags,
      visibility,
      embeddingSignature_,
      createdAt_,
      expiresAt_
    )
  }

  /**
   * Like getVectorCandidatesByOwner but also filtered on the tags column. tags is compared for
   * equality, and value is appended to '%,' as a LIKE pattern, so a row qualifies when its tags
   * text equals tags exactly or ends with a comma followed by value. value_ is the row limit, and
   * ranking keeps the tier, importance, recency order.
   */
  public fun <T : Any> getVectorCandidatesByOwnerAndSourceKind(
    ownerType: String,
    ownerId: String,
    tags: String,
    value: String,
    expiresAt: Long,
    createdAt: Long,
    importance: Double,
    embeddingSignature: String,
    value_: Long,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetVectorCandidatesByOwnerAndSourceKindQuery(ownerType, ownerId, tags, value,
      expiresAt, createdAt, importance, embeddingSignature, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Argument order must match the generic overload: the String value_ feeds the LIKE suffix and
   * the Long value__ feeds LIMIT.
   */
  public fun getVectorCandidatesByOwnerAndSourceKind(
    ownerType: String,
    ownerId: String,
    tags: String,
    value_: String,
    expiresAt: Long,
    createdAt: Long,
    importance: Double,
    embeddingSignature: String,
    value__: Long,
  ): Query<Vector_memories> =
      getVectorCandidatesByOwnerAndSourceKind(ownerType, ownerId, tags, value_, expiresAt, createdAt,
      importance, embeddingSignature, value__) { id, ownerType_, ownerId_, sourceType, sourceId,
      content, importance_, embeddingJson, tags_, visibility, embeddingSignature_, createdAt_,
      expiresAt_ ->
    Vector_memories(
      id,
      ownerType_,
      ownerId_,
      sourceType,
      sourceId,
      content,
      importance_,
      embeddingJson,
      tags_,
      visibility,
      embeddingSignature_,
      createdAt_,
      expiresAt_
    )
  }

  /**
   * Candidate search restricted to one sourceType and a creation window. createdAt is the
   * inclusive start and createdAt_ the exclusive end, so createdAt = 100 and createdAt_ = 200 keep
   * rows created at 100 through 199. value and value_ become the two ordering flags and value__
   * the limit; GetVectorCandidatesByOwnerAndSourceTypeQuery shows how the flags pick the sort
   * keys.
   */
  public fun <T : Any> getVectorCandidatesByOwnerAndSourceType(
    ownerType: String,
    ownerId: String,
    sourceType: String,
    expiresAt: Long,
    createdAt: Long,
    createdAt_: Long,
    importance: Double,
    embeddingSignature: String,
    value: Long,
    value_: Long,
    value__: Long,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetVectorCandidatesByOwnerAndSourceTypeQuery(ownerType, ownerId, sourceType,
      expiresAt, createdAt, createdAt_, importance, embeddingSignature, value,
      value_, value__) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * value_, value__ and value___ land on the first flag, the second flag and the limit, in that
   * order.
   */
  public fun getVectorCandidatesByOwnerAndSourceType(
    ownerType: String,
    ownerId: String,
    sourceType: String,
    expiresAt: Long,
    createdAt: Long,
    createdAt_: Long,
    importance: Double,
    embeddingSignature: String,
    value_: Long,
    value__: Long,
    value___: Long,
  ): Query<Vector_memories> =
      getVectorCandidatesByOwnerAndSourceType(ownerType, ownerId, sourceType, expiresAt, createdAt,
      createdAt_, importance, embeddingSignature, value_, value__, value___) { id,
      ownerType_, ownerId_, sourceType_, sourceId, content, importance_, embeddingJson, tags,
      visibility, embeddingSignature_, createdAt__, expiresAt_ ->
    Vector_memories(
      id,
      ownerType_,
      ownerId_,
      sourceType_,
      sourceId,
      content,
      importance_,
      embeddingJson,
      tags,
      visibility,
      embeddingSignature_,
      createdAt__,
      expiresAt_
    )
  }

  /**
   * Combines the sourceType window search with the tags match. tags is the exact-match text and
   * value the LIKE suffix. createdAt and createdAt_ form the half-open creation window, value_ and
   * value__ are the ordering flags, and value___ is the limit.
   */
  public fun <T : Any> getVectorCandidatesByOwnerAndSourceTypeAndSourceKind(
    ownerType: String,
    ownerId: String,
    sourceType: String,
    tags: String,
    value: String,
    expiresAt: Long,
    createdAt: Long,
    createdAt_: Long,
    importance: Double,
    embeddingSignature: String,
    value_: Long,
    value__: Long,
    value___: Long,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetVectorCandidatesByOwnerAndSourceTypeAndSourceKindQuery(ownerType, ownerId,
      sourceType, tags, value, expiresAt, createdAt, createdAt_, importance, embeddingSignature,
      value_, value__, value___) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds Vector_memories rows; the thirteen filter arguments pass straight through in the same
   * order.
   */
  public fun getVectorCandidatesByOwnerAndSourceTypeAndSourceKind(
    ownerType: String,
    ownerId: String,
    sourceType: String,
    tags: String,
    value_: String,
    expiresAt: Long,
    createdAt: Long,
    createdAt_: Long,
    importance: Double,
    embeddingSignature: String,
    value__: Long,
    value___: Long,
    value____: Long,
  ): Query<Vector_memories> =
      getVectorCandidatesByOwnerAndSourceTypeAndSourceKind(ownerType, ownerId, sourceType, tags,
      value_, expiresAt, createdAt, createdAt_, importance, embeddingSignature, value__,
      value___, value____) { id, ownerType_, ownerId_, sourceType_, sourceId, content, importance_,
      embeddingJson, tags_, visibility, embeddingSignature_, createdAt__, expiresAt_ ->
    Vector_memories(
      id,
      ownerType_,
      ownerId_,
      sourceType_,
      sourceId,
      content,
      importance_,
      embeddingJson,
      tags_,
      visibility,
      embeddingSignature_,
      createdAt__,
      expiresAt_
    )
  }

  /**
   * Keyset paging over owner type knowledge_base, which is fixed in the SQL rather than passed in.
   * It returns up to value rows whose id sorts strictly after id, in ascending id order. To walk
   * every row, call again with the id of the last row of the previous page until a page comes back
   * shorter than value. The first call needs an id that sorts below every stored id.
   */
  public fun <T : Any> getKnowledgeVectorPage(
    ownerId: String,
    embeddingSignature: String,
    expiresAt: Long,
    id: String,
    value: Long,
    mapper: (
      id: String,
      ownerType: String,
      ownerId: String,
      sourceType: String,
      sourceId: String,
      content: String,
      importance: Double,
      embeddingJson: String,
      tags: String,
      visibility: String,
      embeddingSignature: String,
      createdAt: Long,
      expiresAt: Long,
    ) -> T,
  ): Query<T> = GetKnowledgeVectorPageQuery(ownerId, embeddingSignature, expiresAt, id, value) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * id here is the paging cursor; each row's own id reaches the mapper as id_.
   */
  public fun getKnowledgeVectorPage(
    ownerId: String,
    embeddingSignature: String,
    expiresAt: Long,
    id: String,
    value_: Long,
  ): Query<Vector_memories> = getKnowledgeVectorPage(ownerId, embeddingSignature, expiresAt, id,
      value_) { id_, ownerType, ownerId_, sourceType, sourceId, content, importance, embeddingJson,
      tags, visibility, embeddingSignature_, createdAt, expiresAt_ ->
    Vector_memories(
      id_,
      ownerType,
      ownerId_,
      sourceType,
      sourceId,
      content,
      importance,
      embeddingJson,
      tags,
      visibility,
      embeddingSignature_,
      createdAt,
      expiresAt_
    )
  }

  /**
   * Writes one full row. INSERT OR REPLACE means that when the new row conflicts with an existing
   * one on a primary-key or unique constraint, SQLite deletes the old row and inserts this one, so
   * saving the same key again overwrites instead of failing.
   */
  public fun insertVectorMemory(
    id: String,
    ownerType: String,
    ownerId: String,
    sourceType: String,
    sourceId: String,
    content: String,
    importance: Double,
    embeddingJson: String,
    tags: String,
    visibility: String,
    embeddingSignature: String,
    createdAt: Long,
    expiresAt: Long,
  ) {
    // The third argument, 13, is the placeholder count and must equal the number of bind calls in
    // the block.
    driver.execute(-2035461029, """
        |INSERT OR REPLACE INTO vector_memories(id, ownerType, ownerId, sourceType, sourceId, content, importance, embeddingJson, tags, visibility, embeddingSignature, createdAt, expiresAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes are zero-based and follow the column list of the INSERT; importance goes
          // in as a double and the two timestamps as longs.
          bindString(0, id)
          bindString(1, ownerType)
          bindString(2, ownerId)
          bindString(3, sourceType)
          bindString(4, sourceId)
          bindString(5, content)
          bindDouble(6, importance)
          bindString(7, embeddingJson)
          bindString(8, tags)
          bindString(9, visibility)
          bindString(10, embeddingSignature)
          bindLong(11, createdAt)
          bindLong(12, expiresAt)
        }
    // Notifying vector_memories makes every live query in this class re-run, because each
    // registers its listener under that table name; the integer matches the one given to execute.
    notifyQueries(-2035461029) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteVectorMemory(id: String) {
    // Removes the rows whose id equals the argument; when none match nothing is deleted, yet
    // listeners are still notified below.
    driver.execute(2028747853, """DELETE FROM vector_memories WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2028747853) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteExpiredVectorMemories(expiresAt: Long) {
    // The comparison is strict: with expiresAt = 1000, a row expiring at 999 is deleted but one
    // expiring at exactly 1000 stays. The candidate and page reads require expiresAt greater than
    // the given time, so such a boundary row is already hidden from them while it stays in the
    // table.
    driver.execute(-493723586, """DELETE FROM vector_memories WHERE expiresAt < ?""", 1) {
          bindLong(0, expiresAt)
        }
    notifyQueries(-493723586) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Gives one new expiresAt to every vector referenced by a memory_items row whose status is
   * 'active'. Items with an empty vectorId are skipped, and vectors not referenced by an active
   * item keep their old expiry. Only vector_memories is reported to listeners, since it is the
   * only table written.
   */
  public fun updateMemoryItemVectorExpiry(expiresAt: Long) {
    driver.execute(-561696847, """
        |UPDATE vector_memories SET expiresAt = ?
        |WHERE id IN (
        |    SELECT vectorId FROM memory_items WHERE status = 'active' AND vectorId != ''
        |)
        """.trimMargin(), 1) {
          bindLong(0, expiresAt)
        }
    notifyQueries(-561696847) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteVectorMemoriesByOwner(ownerType: String, ownerId: String) {
    // Removes every row of one owner regardless of source, expiry or signature.
    driver.execute(-601565071, """DELETE FROM vector_memories WHERE ownerType = ? AND ownerId = ?""",
        2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
    notifyQueries(-601565071) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteVectorMemoriesBySource(
    ownerType: String,
    ownerId: String,
    sourceId: String,
  ) {
    // Narrows the owner delete to one sourceId; all three values must match.
    driver.execute(-1361298915, """DELETE FROM vector_memories WHERE ownerType = ? AND ownerId = ? AND sourceId = ?""",
        3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, sourceId)
        }
    notifyQueries(-1361298915) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteVectorMemoriesBySourceId(sourceId: String) {
    // Matches sourceId alone, so rows with that sourceId under any owner or sourceType are
    // removed.
    driver.execute(1756770328, """DELETE FROM vector_memories WHERE sourceId = ?""", 1) {
          bindString(0, sourceId)
        }
    notifyQueries(1756770328) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteVectorMemoriesBySourceTypeAndId(sourceType: String, sourceId: String) {
    // Keys on sourceType and sourceId together, across all owners.
    driver.execute(760501403, """DELETE FROM vector_memories WHERE sourceType = ? AND sourceId = ?""",
        2) {
          bindString(0, sourceType)
          bindString(1, sourceId)
        }
    notifyQueries(760501403) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Deletes the vectors linked from memory_items rows with the given sourceKind and sourceRefId,
   * resolving their ids through the subquery. Because the links live in memory_items, this must
   * run before those rows are removed or their vectorId changed; otherwise the subquery finds no
   * ids and nothing is deleted. The memory_items rows themselves are left untouched.
   */
  public fun deleteVectorsForMemorySource(sourceKind: String, sourceRefId: String) {
    driver.execute(862484254, """
        |DELETE FROM vector_memories
        |WHERE id IN (
        |    SELECT vectorId FROM memory_items
        |    WHERE sourceKind = ? AND sourceRefId = ? AND vectorId != ''
        |)
        """.trimMargin(), 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
    notifyQueries(862484254) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Follows the same pattern as deleteVectorsForMemorySource, keyed by sessionId; run it while the
   * session's memory_items rows still hold their vectorId values.
   */
  public fun deleteVectorsForMemorySession(sessionId: String) {
    driver.execute(679105523, """
        |DELETE FROM vector_memories
        |WHERE id IN (
        |    SELECT vectorId FROM memory_items
        |    WHERE sessionId = ? AND vectorId != ''
        |)
        """.trimMargin(), 1) {
          bindString(0, sessionId)
        }
    notifyQueries(679105523) { emit ->
      emit("vector_memories")
    }
  }

  public fun deleteAllVectorMemories() {
    // Clears the whole table; with no placeholders the parameter count is 0 and no binder block is
    // passed.
    driver.execute(793296186, """DELETE FROM vector_memories""", 0)
    notifyQueries(793296186) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Takes exactly three owner types for the IN list; to delete fewer kinds, repeat a value, since
   * a duplicate entry in IN matches the same rows.
   */
  public fun deleteVectorMemoriesByOwnerTypes(
    ownerType: String,
    ownerType_: String,
    ownerType__: String,
  ) {
    driver.execute(1993223816, """DELETE FROM vector_memories WHERE ownerType IN (?, ?, ?)""", 3) {
          bindString(0, ownerType)
          bindString(1, ownerType_)
          bindString(2, ownerType__)
        }
    notifyQueries(1993223816) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Holds the owner filter and re-runs the SELECT each time it is executed, so results reflect the
   * table at execution time rather than at construction.
   */
  private inner class GetVectorMemoriesByOwnerQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name vector_memories, the key every write method here notifies, so
     * an observer hears about inserts, updates and deletes made through this class.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * The qualified column list is ordered to match cursor positions 0 to 12 read by the mapper in
     * getVectorMemoriesByOwner; the final 2 is the placeholder count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1190436130, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories WHERE ownerType = ? AND ownerId = ? ORDER BY createdAt DESC
    """.trimMargin(), mapper, 2) {
      // Binds ownerType then ownerId, in the order of the ? marks in the WHERE clause.
      bindString(0, ownerType)
      bindString(1, ownerId)
    }

    /**
     * This label names the .sq file and query, and it is what shows when the query object is
     * printed or logged.
     */
    override fun toString(): String = "VectorMemories.sq:getVectorMemoriesByOwner"
  }

  /**
   * Holds the filter values for the ranked candidate search; limit is the value forwarded from
   * getVectorCandidatesByOwner.
   */
  private inner class GetVectorCandidatesByOwnerQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val expiresAt: Long,
    public val createdAt: Long,
    public val importance: Double,
    public val embeddingSignature: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * Ranks on three levels, all descending: a tier from sourceType ('memory_v2_l3' scores 3,
     * 'memory_v2_l2' scores 2, anything else 1), then importance, then createdAt. For example,
     * rows (l2, 0.9), (l3, 0.2) and (other, 1.0) come back as l3, l2, other, since tier outranks
     * importance. LIMIT cuts after ranking, so higher tiers fill the quota first; in SQLite a
     * negative limit means no upper bound and zero returns no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1804677935, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories
    |WHERE ownerType = ?
    |  AND ownerId = ?
    |  AND expiresAt > ?
    |  AND createdAt >= ?
    |  AND importance >= ?
    |  AND embeddingSignature = ?
    |ORDER BY
    |  CASE sourceType
    |    WHEN 'memory_v2_l3' THEN 3
    |    WHEN 'memory_v2_l2' THEN 2
    |    ELSE 1
    |  END DESC,
    |  importance DESC,
    |  createdAt DESC
    |LIMIT ?
    """.trimMargin(), mapper, 7) {
      // The seven binds follow the ? marks from top to bottom; importance is bound as a double so
      // the >= compares numbers.
      bindString(0, ownerType)
      bindString(1, ownerId)
      bindLong(2, expiresAt)
      bindLong(3, createdAt)
      bindDouble(4, importance)
      bindString(5, embeddingSignature)
      bindLong(6, limit)
    }

    override fun toString(): String = "VectorMemories.sq:getVectorCandidatesByOwner"
  }

  /**
   * Holds filter and ordering values for the single-sourceType search; primaryFlag, secondaryFlag
   * and limit take the three Long arguments in that order.
   */
  private inner class GetVectorCandidatesByOwnerAndSourceTypeQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val sourceType: String,
    public val expiresAt: Long,
    public val createdAt: Long,
    public val createdBefore: Long,
    public val importance: Double,
    public val embeddingSignature: String,
    public val primaryFlag: Long,
    public val secondaryFlag: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * Each ORDER BY term switches on a flag. primaryFlag = 1 sorts first by createdAt and any
     * other value by importance; secondaryFlag = 1 sorts next by importance and otherwise by
     * createdAt. So flags (1, 1) give newest first with importance breaking ties, and (0, 0) give
     * most important first with recency breaking ties. No tier ranking appears here, since every
     * row shares one sourceType.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-326067749, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories
    |WHERE ownerType = ?
    |  AND ownerId = ?
    |  AND sourceType = ?
    |  AND expiresAt > ?
    |  AND createdAt >= ?
    |  AND createdAt < ?
    |  AND importance >= ?
    |  AND embeddingSignature = ?
    |ORDER BY
    |  CASE WHEN ? = 1 THEN createdAt ELSE importance END DESC,
    |  CASE WHEN ? = 1 THEN importance ELSE createdAt END DESC
    |LIMIT ?
    """.trimMargin(), mapper, 11) {
      // Eleven binds; createdBefore at index 5 closes the half-open createdAt window opened by
      // index 4.
      bindString(0, ownerType)
      bindString(1, ownerId)
      bindString(2, sourceType)
      bindLong(3, expiresAt)
      bindLong(4, createdAt)
      bindLong(5, createdBefore)
      bindDouble(6, importance)
      bindString(7, embeddingSignature)
      bindLong(8, primaryFlag)
      bindLong(9, secondaryFlag)
      bindLong(10, limit)
    }

    override fun toString(): String = "VectorMemories.sq:getVectorCandidatesByOwnerAndSourceType"
  }

  /**
   * Holds the filters for the tag-aware search; tags is the exact-match text, and tag is the LIKE
   * suffix forwarded from the value argument.
   */
  private inner class GetVectorCandidatesByOwnerAndSourceKindQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val tags: String,
    public val tag: String,
    public val expiresAt: Long,
    public val createdAt: Long,
    public val importance: Double,
    public val embeddingSignature: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * The tag test passes when tags equals the first string, or when it matches '%,' followed by
     * the second. With tag 'b', the text 'a,b' matches but 'b,a' does not, and a lone 'b' can
     * match only through equality. Because || binds tighter than LIKE, the pattern is built before
     * matching. SQLite LIKE ignores ASCII case by default, and any % or _ inside tag acts as a
     * wildcard.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-326351307, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories
    |WHERE ownerType = ?
    |  AND ownerId = ?
    |  AND (tags = ? OR tags LIKE '%,' || ?)
    |  AND expiresAt > ?
    |  AND createdAt >= ?
    |  AND importance >= ?
    |  AND embeddingSignature = ?
    |ORDER BY
    |  CASE sourceType
    |    WHEN 'memory_v2_l3' THEN 3
    |    WHEN 'memory_v2_l2' THEN 2
    |    ELSE 1
    |  END DESC,
    |  importance DESC,
    |  createdAt DESC
    |LIMIT ?
    """.trimMargin(), mapper, 9) {
      // Indexes 2 and 3 are the two halves of the tag test, kept in the order of their ? marks.
      bindString(0, ownerType)
      bindString(1, ownerId)
      bindString(2, tags)
      bindString(3, tag)
      bindLong(4, expiresAt)
      bindLong(5, createdAt)
      bindDouble(6, importance)
      bindString(7, embeddingSignature)
      bindLong(8, limit)
    }

    override fun toString(): String =
        "VectorMemories.sq:getVectorCandidatesByOwnerAndSourceKind"
  }

  /**
   * Holds the filters for the search that applies both restrictions: one sourceType, the tags test
   * and the createdAt window, ranked by the two flags rather than by tier.
   */
  private inner class GetVectorCandidatesByOwnerAndSourceTypeAndSourceKindQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val sourceType: String,
    public val tags: String,
    public val tag: String,
    public val expiresAt: Long,
    public val createdAt: Long,
    public val createdBefore: Long,
    public val importance: Double,
    public val embeddingSignature: String,
    public val primaryFlag: Long,
    public val secondaryFlag: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * Uses thirteen placeholders: the sourceType search with the tags test inserted after
     * sourceType, plus the same flag-driven ORDER BY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-14059157, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories
    |WHERE ownerType = ?
    |  AND ownerId = ?
    |  AND sourceType = ?
    |  AND (tags = ? OR tags LIKE '%,' || ?)
    |  AND expiresAt > ?
    |  AND createdAt >= ?
    |  AND createdAt < ?
    |  AND importance >= ?
    |  AND embeddingSignature = ?
    |ORDER BY
    |  CASE WHEN ? = 1 THEN createdAt ELSE importance END DESC,
    |  CASE WHEN ? = 1 THEN importance ELSE createdAt END DESC
    |LIMIT ?
    """.trimMargin(), mapper, 13) {
      // The two tag strings at indexes 3 and 4 shift every later bind by two against the
      // sourceType query, putting the flags at 10 and 11 and the limit at 12.
      bindString(0, ownerType)
      bindString(1, ownerId)
      bindString(2, sourceType)
      bindString(3, tags)
      bindString(4, tag)
      bindLong(5, expiresAt)
      bindLong(6, createdAt)
      bindLong(7, createdBefore)
      bindDouble(8, importance)
      bindString(9, embeddingSignature)
      bindLong(10, primaryFlag)
      bindLong(11, secondaryFlag)
      bindLong(12, limit)
    }

    override fun toString(): String =
        "VectorMemories.sq:getVectorCandidatesByOwnerAndSourceTypeAndSourceKind"
  }

  /**
   * Holds the paging state: id is the exclusive lower bound for row ids and limit the page size.
   */
  private inner class GetKnowledgeVectorPageQuery<out T : Any>(
    public val ownerId: String,
    public val embeddingSignature: String,
    public val expiresAt: Long,
    public val id: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("vector_memories", listener = listener)
    }

    /**
     * Fixes ownerType to 'knowledge_base' in the SQL, so only ownerId varies, and skips rows
     * expiring at or before expiresAt. Because id is both the filter and the sort key, pages
     * neither overlap nor skip rows, as long as ids are unique and stay unchanged between calls.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(256907832, """
    |SELECT vector_memories.id, vector_memories.ownerType, vector_memories.ownerId, vector_memories.sourceType, vector_memories.sourceId, vector_memories.content, vector_memories.importance, vector_memories.embeddingJson, vector_memories.tags, vector_memories.visibility, vector_memories.embeddingSignature, vector_memories.createdAt, vector_memories.expiresAt FROM vector_memories WHERE ownerType = 'knowledge_base' AND ownerId = ?
    |AND embeddingSignature = ? AND expiresAt > ? AND id > ? ORDER BY id ASC LIMIT ?
    """.trimMargin(), mapper, 5) {
      bindString(0, ownerId)
      bindString(1, embeddingSignature)
      bindLong(2, expiresAt)
      bindString(3, id)
      bindLong(4, limit)
    }

    override fun toString(): String = "VectorMemories.sq:getKnowledgeVectorPage"
  }
}
