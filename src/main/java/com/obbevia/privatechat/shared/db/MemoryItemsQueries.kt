/*
 * Gives typed Kotlin calls over a SqlDriver for reading and changing the memory_items table, plus
 * one delete on vector_memories. Each read builds a Query whose mapper turns either the 31-column
 * row or a single column into a caller type. A second overload of each full-row read feeds the row
 * to ::Memory_items. Reads that take arguments are private inner Query subclasses: they hold their
 * arguments, bind them again on every execute, and register listeners on the tables their SQL
 * reads. Each write runs driver.execute and then notifyQueries for the table it changed, so live
 * queries on that table are told to re-run. The code sets status to 'active', 'archived' or
 * 'expired', and an empty vectorId means a row has no vector.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which gives callers transactions to group these statements in and gives
 * the writes notifyQueries. It holds no state of its own beyond the driver it passes up. Every
 * query object and every write goes through that one driver.
 */
class MemoryItemsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns all rows for one owner, newest createdAt first, whatever their status. The mapper gets
   * the 31 columns in SELECT order. Indices 11, 13, 15 and 20 (privacy, location, eventTime,
   * scheduledTime) are passed on as nullable. Every other column is forced with !!, so a NULL
   * stored in one of them throws NullPointerException during mapping instead of reaching the
   * mapper. Every full-row reader in this class repeats this index-to-argument layout, so a new
   * column means editing all of them together with their SELECT lists.
   */
  public fun <T : Any> getMemoryItemsByOwner(
    ownerType: String,
    ownerId: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetMemoryItemsByOwnerQuery(ownerType, ownerId) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Passes the Memory_items constructor as the mapper. Its parameter order and types must
   * therefore stay the same as the mapper signature above, or this reference stops compiling.
   */
  public fun getMemoryItemsByOwner(ownerType: String, ownerId: String):
      Query<Memory_items> = getMemoryItemsByOwner(ownerType, ownerId, ::Memory_items)

  /**
   * Returns every row in the table, newest first, with no filter on owner, status or expiry, so
   * archived and expired rows are included. It has no arguments, so it uses the Query factory
   * instead of an inner class. The table list arrayOf("memory_items") is what links it to the
   * notifications the writes below emit.
   */
  public fun <T : Any> getAllMemoryItems(mapper: (
    id: Long,
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    sourceKind: String,
    sourceRefId: String,
    sessionId: String,
    content: String,
    nickname: String,
    importance: Long,
    privacy: String?,
    unmetNeed: Long,
    location: String?,
    emotionValence: String,
    eventTime: String?,
    createdAt: Long,
    updatedAt: Long,
    expiresAt: Long,
    status: String,
    scheduledTime: String?,
    action: String,
    careType: String,
    topicKey: String,
    sourceActor: String,
    sourceTarget: String,
    lastUsedAt: Long,
    usedCount: Long,
    confidence: Double,
    rawJson: String,
    vectorId: String,
  ) -> T): Query<T> = Query(1832582517, arrayOf("memory_items"), driver, "MemoryItems.sq",
      "getAllMemoryItems",
      "SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items ORDER BY createdAt DESC"
      ) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the same unfiltered, newest-first rows, each built as a Memory_items.
   */
  public fun getAllMemoryItems(): Query<Memory_items> = getAllMemoryItems(::Memory_items)

  /**
   * Returns one owner's rows at one memoryLevel, newest first, with no check on status or
   * expiresAt. getActiveMemoryItemsByLevel is the variant that filters on both.
   */
  public fun <T : Any> getMemoryItemsByLevel(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetMemoryItemsByLevelQuery(ownerType, ownerId, memoryLevel) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the level rows built as Memory_items, in the same newest-first order.
   */
  public fun getMemoryItemsByLevel(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
  ): Query<Memory_items> = getMemoryItemsByLevel(ownerType, ownerId, memoryLevel, ::Memory_items)

  /**
   * Returns the work list for building vectors. A row qualifies when it is active, its expiresAt
   * is strictly greater than the first argument, its content is non-empty and its vectorId is
   * empty. Rows come oldest createdAt first, capped at value rows. Example: value = 50 with 120
   * qualifying rows returns the 50 oldest. A row drops out of later calls once
   * updateMemoryItemVectorId stores a non-empty vectorId for it. SQLite treats a negative LIMIT as
   * no limit.
   */
  public fun <T : Any> getActiveMemoryItemsMissingVector(
    expiresAt: Long,
    value: Long,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetActiveMemoryItemsMissingVectorQuery(expiresAt, value) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * The second parameter here is named value_, but it fills the same LIMIT placeholder as value in
   * the mapper overload.
   */
  public fun getActiveMemoryItemsMissingVector(expiresAt: Long, value_: Long):
      Query<Memory_items> = getActiveMemoryItemsMissingVector(expiresAt, value_, ::Memory_items)

  /**
   * Returns one owner's active rows at one level whose expiresAt is strictly greater than the
   * bound. They are ordered by importance descending, and among equal importance by newest
   * createdAt. Example: rows (importance 3, created 10), (5, 5) and (3, 20) come back as (5, 5),
   * (3, 20), (3, 10). A row whose expiresAt equals the bound is left out.
   */
  public fun <T : Any> getActiveMemoryItemsByLevel(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    expiresAt: Long,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetActiveMemoryItemsByLevelQuery(ownerType, ownerId, memoryLevel, expiresAt) {
      cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the active, unexpired level rows built as Memory_items, in the same
   * importance-then-newest order.
   */
  public fun getActiveMemoryItemsByLevel(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    expiresAt: Long,
  ): Query<Memory_items> = getActiveMemoryItemsByLevel(ownerType, ownerId, memoryLevel, expiresAt,
      ::Memory_items)

  /**
   * Returns one owner's rows of one memoryType across every level and status, newest first.
   */
  public fun <T : Any> getMemoryItemsByType(
    ownerType: String,
    ownerId: String,
    memoryType: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetMemoryItemsByTypeQuery(ownerType, ownerId, memoryType) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the rows of one type built as Memory_items.
   */
  public fun getMemoryItemsByType(
    ownerType: String,
    ownerId: String,
    memoryType: String,
  ): Query<Memory_items> = getMemoryItemsByType(ownerType, ownerId, memoryType, ::Memory_items)

  /**
   * Returns the rows whose id equals the argument. The Query yields no row when none matches, so
   * callers need a read that allows an empty result.
   */
  public fun <T : Any> getMemoryItemById(id: Long, mapper: (
    id: Long,
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    sourceKind: String,
    sourceRefId: String,
    sessionId: String,
    content: String,
    nickname: String,
    importance: Long,
    privacy: String?,
    unmetNeed: Long,
    location: String?,
    emotionValence: String,
    eventTime: String?,
    createdAt: Long,
    updatedAt: Long,
    expiresAt: Long,
    status: String,
    scheduledTime: String?,
    action: String,
    careType: String,
    topicKey: String,
    sourceActor: String,
    sourceTarget: String,
    lastUsedAt: Long,
    usedCount: Long,
    confidence: Double,
    rawJson: String,
    vectorId: String,
  ) -> T): Query<T> = GetMemoryItemByIdQuery(id) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the id lookup built as Memory_items.
   */
  public fun getMemoryItemById(id: Long): Query<Memory_items> = getMemoryItemById(id, ::Memory_items)

  /**
   * Returns all rows for one sourceKind with an exactly equal sourceRefId. The SQL has no ORDER
   * BY, so SQLite fixes no row order. The ...BySourcePrefix methods are the ones that match with
   * LIKE instead.
   */
  public fun <T : Any> getMemoryItemsBySource(
    sourceKind: String,
    sourceRefId: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetMemoryItemsBySourceQuery(sourceKind, sourceRefId) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the exact-source rows built as Memory_items.
   */
  public fun getMemoryItemsBySource(sourceKind: String, sourceRefId: String):
      Query<Memory_items> = getMemoryItemsBySource(sourceKind, sourceRefId, ::Memory_items)

  /**
   * Returns at most one row (LIMIT 1): the most recently updated active row whose owner, level,
   * type and content all equal the arguments. Content must match exactly. Unlike
   * findEquivalentLiveMemory, this query does not look at expiresAt. An active row past its expiry
   * can therefore still come back until deleteExpiredMemoryItems sets its status to 'expired'.
   */
  public fun <T : Any> getActiveMemoryItemByContent(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    content: String,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetActiveMemoryItemByContentQuery(ownerType, ownerId, memoryLevel, memoryType,
      content) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns that single match built as Memory_items.
   */
  public fun getActiveMemoryItemByContent(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    content: String,
  ): Query<Memory_items> = getActiveMemoryItemByContent(ownerType, ownerId, memoryLevel, memoryType,
      content, ::Memory_items)

  /**
   * Returns one owner's rows at one level created inside a closed window, oldest first, whatever
   * their status. createdAt must lie BETWEEN the first and second bound, and both ends count.
   * Example: bounds 1000 and 2000 return rows created at 1000, 1500 and 2000, but not 2001. If the
   * first bound is greater than the second, the window is empty and nothing comes back.
   */
  public fun <T : Any> getMemoryItemsForBatch(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    createdAt: Long,
    createdAt_: Long,
    mapper: (
      id: Long,
      ownerType: String,
      ownerId: String,
      memoryLevel: String,
      memoryType: String,
      sourceKind: String,
      sourceRefId: String,
      sessionId: String,
      content: String,
      nickname: String,
      importance: Long,
      privacy: String?,
      unmetNeed: Long,
      location: String?,
      emotionValence: String,
      eventTime: String?,
      createdAt: Long,
      updatedAt: Long,
      expiresAt: Long,
      status: String,
      scheduledTime: String?,
      action: String,
      careType: String,
      topicKey: String,
      sourceActor: String,
      sourceTarget: String,
      lastUsedAt: Long,
      usedCount: Long,
      confidence: Double,
      rawJson: String,
      vectorId: String,
    ) -> T,
  ): Query<T> = GetMemoryItemsForBatchQuery(ownerType, ownerId, memoryLevel, createdAt, createdAt_) {
      cursor ->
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
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24)!!,
      cursor.getString(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getDouble(28)!!,
      cursor.getString(29)!!,
      cursor.getString(30)!!
    )
  }

  /**
   * Returns the rows of one creation window built as Memory_items.
   */
  public fun getMemoryItemsForBatch(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    createdAt: Long,
    createdAt_: Long,
  ): Query<Memory_items> = getMemoryItemsForBatch(ownerType, ownerId, memoryLevel, createdAt,
      createdAt_, ::Memory_items)

  /**
   * Reads SQLite's last_insert_rowid(), the rowid of the latest successful INSERT on the
   * connection that runs this query. To get the id from insertMemoryItem it must run on the same
   * connection, with no other insert in between, for example in the same transaction. It is an
   * ExecutableQuery with no table listeners, so it never re-runs by itself.
   */
  public fun getLastInsertedMemoryItemId(): ExecutableQuery<Long> = Query(658402996, driver,
      "MemoryItems.sq", "getLastInsertedMemoryItemId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the ids of every row in one session, from any source and with any status.
   */
  public fun getMemoryIdsBySession(sessionId: String): Query<Long> =
      GetMemoryIdsBySessionQuery(sessionId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Works like getMemoryIdsBySession but keeps only rows whose sourceKind is 'PRIVATE_CHAT' or
   * 'GROUP_CHAT'. Rows from other sources in the same session are left out.
   */
  public fun getMemoryIdsBySessionForRepair(sessionId: String): Query<Long> =
      GetMemoryIdsBySessionForRepairQuery(sessionId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns only the ids for one sourceKind and exact sourceRefId, without loading full rows.
   */
  public fun getMemoryIdsBySource(sourceKind: String, sourceRefId: String): Query<Long> =
      GetMemoryIdsBySourceQuery(sourceKind, sourceRefId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the id of the newest match by highest id, or no row. A row matches when it is active,
   * its expiresAt is strictly greater than the bound, and all nine identifying columns equal the
   * arguments. A result means a live row with these values already exists. privacy is compared
   * with IS, so a null argument matches only rows whose privacy is NULL. A plain = would never
   * match NULL.
   */
  public fun findEquivalentLiveMemory(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    content: String,
    sourceKind: String,
    sourceRefId: String,
    sessionId: String,
    privacy: String?,
    expiresAt: Long,
  ): Query<Long> = FindEquivalentLiveMemoryQuery(ownerType, ownerId, memoryLevel, memoryType,
      content, sourceKind, sourceRefId, sessionId, privacy, expiresAt) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads one row's vectorId, where an empty string means no vector is attached. The !! throws if
   * the column holds NULL. No rows come back when the id does not exist.
   */
  public fun getMemoryVectorId(id: Long): Query<String> = GetMemoryVectorIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Answers true only when all of these hold: the memory row is active, its vectorId joins to a
   * vector_memories row, that vector's embeddingSignature equals the argument, and the vector's
   * own expiresAt is later than the bound. The memory row's expiresAt is not checked here.
   * COUNT(*) > 0 always yields exactly one row holding 1 or 0, read as a Boolean. A missing id
   * gives false rather than an empty result.
   */
  public fun hasUsableMemoryVector(
    id: Long,
    embeddingSignature: String,
    expiresAt: Long,
  ): Query<Boolean> = HasUsableMemoryVectorQuery(id, embeddingSignature, expiresAt) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Returns the non-empty vectorIds of one owner's rows from one sourceKind. Read them before
   * deleteMemoryItemsByOwnerAndSourceKind if the vectors are needed, because that delete removes
   * the rows that carry these ids.
   */
  public fun getMemoryVectorIdsByOwnerAndSourceKind(
    ownerType: String,
    ownerId: String,
    sourceKind: String,
  ): Query<String> = GetMemoryVectorIdsByOwnerAndSourceKindQuery(ownerType, ownerId, sourceKind) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Classifies every memory row in the table, with no owner filter, into one indexState:
   * 'inactive', 'expired', 'missing', 'stale' or 'ready'. now serves as the expiry bound for both
   * the memory row and its vector. signature is compared with the vector's embeddingSignature, and
   * a null signature is compared as NULL. GetMemoryIndexStatesQuery shows the order of the checks.
   */
  public fun <T : Any> getMemoryIndexStates(
    now: Long,
    signature: String?,
    mapper: (id: Long, indexState: String) -> T,
  ): Query<T> = GetMemoryIndexStatesQuery(now, signature) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each (id, indexState) pair in GetMemoryIndexStates, whose constructor takes those two
   * values in that order.
   */
  public fun getMemoryIndexStates(now: Long, signature: String?): Query<GetMemoryIndexStates> =
      getMemoryIndexStates(now, signature, ::GetMemoryIndexStates)

  /**
   * Returns each distinct sourceRefId under one sourceKind that matches the argument as a LIKE
   * pattern. The caller writes the pattern, so a prefix search needs a trailing %. For example,
   * 'chat-7%' matches 'chat-7' and 'chat-7/2'. With no wildcard the pattern acts like equality,
   * except that SQLite LIKE ignores ASCII case by default. Any % or _ already inside the value
   * also acts as a wildcard.
   */
  public fun getSourceRefIdsBySourcePrefix(sourceKind: String, sourceRefId: String): Query<String> =
      GetSourceRefIdsBySourcePrefixQuery(sourceKind, sourceRefId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Inserts one row from 30 values. id is not in the column list, so SQLite assigns it, and
   * getLastInsertedMemoryItemId can read it back. OR REPLACE only takes effect when the new row
   * breaks a uniqueness constraint on the table. In that case SQLite deletes the conflicting row
   * and inserts the new one under a newly assigned id, so anything holding the old id no longer
   * finds it.
   */
  public fun insertMemoryItem(
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    sourceKind: String,
    sourceRefId: String,
    sessionId: String,
    content: String,
    nickname: String,
    importance: Long,
    privacy: String?,
    unmetNeed: Long,
    location: String?,
    emotionValence: String,
    eventTime: String?,
    createdAt: Long,
    updatedAt: Long,
    expiresAt: Long,
    status: String,
    scheduledTime: String?,
    action: String,
    careType: String,
    topicKey: String,
    sourceActor: String,
    sourceTarget: String,
    lastUsedAt: Long,
    usedCount: Long,
    confidence: Double,
    rawJson: String,
    vectorId: String,
  ) {
    // The 30 passed here is the parameter count. It must equal both the number of ? placeholders
    // and the number of values MemoryItemsBinder is given, in the same column order as the INSERT
    // list.
    driver.execute(-1769379444,
        """
    |INSERT OR REPLACE INTO memory_items(ownerType, ownerId, memoryLevel, memoryType, sourceKind, sourceRefId, sessionId, content, nickname, importance, privacy, unmetNeed, location, emotionValence, eventTime, createdAt, updatedAt, expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor, sourceTarget, lastUsedAt, usedCount, confidence, rawJson, vectorId)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 30, MemoryItemsBinder(
          ownerType, ownerId, memoryLevel, memoryType, sourceKind, sourceRefId, sessionId, content,
          nickname, importance, privacy, unmetNeed, location, emotionValence, eventTime, createdAt,
          updatedAt, expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor,
          sourceTarget, lastUsedAt, usedCount, confidence, rawJson, vectorId,
        ))
    // Emits memory_items after the write, so listeners of every query here registered on that
    // table are told to re-run. getLastInsertedMemoryItemId is the exception: it has no listener.
    notifyQueries(-1769379444) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Attaches a vector id to one row. A non-empty vectorId removes the row from
   * getActiveMemoryItemsMissingVector. Storing '' puts it back.
   */
  public fun updateMemoryItemVectorId(
    vectorId: String,
    updatedAt: Long,
    id: Long,
  ) {
    driver.execute(-1425917574,
        """UPDATE memory_items SET vectorId = ?, updatedAt = ? WHERE id = ?""", 3) {
      // Bind indices start at zero and follow the order of the ? placeholders: vectorId,
      // updatedAt, then id in the WHERE clause.
      bindString(0, vectorId)
      bindLong(1, updatedAt)
      bindLong(2, id)
    }
    // Notifies after the update so queries that show vectorId, or filter on it, re-run.
    notifyQueries(-1425917574) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Sets one expiresAt on every active row across all owners. Archived and expired rows keep
   * theirs. A later deleteExpiredMemoryItems compares rows against this value.
   */
  public fun updateActiveMemoryItemExpiry(expiresAt: Long, updatedAt: Long) {
    driver.execute(542521621,
        """UPDATE memory_items SET expiresAt = ?, updatedAt = ? WHERE status = 'active'""", 2) {
      bindLong(0, expiresAt)
      bindLong(1, updatedAt)
    }
    // Notifies memory_items listeners once for the whole bulk update, however many rows changed,
    // including none.
    notifyQueries(542521621) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Sets every 'expired' row back to 'active' with a new expiresAt, and leaves archived rows
   * alone. The new expiresAt has to be at least the bound the next deleteExpiredMemoryItems uses.
   * For example, with expiresAt = 500 and a sweep bound of 600, the same rows would be marked
   * expired again.
   */
  public fun restoreExpiredMemoryItems(expiresAt: Long, updatedAt: Long) {
    driver.execute(1793474217, """
    |UPDATE memory_items SET status = 'active', expiresAt = ?, updatedAt = ?
    |WHERE status = 'expired'
    """.trimMargin(), 2) {
      bindLong(0, expiresAt)
      bindLong(1, updatedAt)
    }
    notifyQueries(1793474217) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Replaces only the text. vectorId is kept, so a vector built from the old text stays attached
   * until vectorId is cleared or replaced. getActiveMemoryItemByContent and
   * findEquivalentLiveMemory match against the new text at once.
   */
  public fun updateMemoryItemContent(
    content: String,
    updatedAt: Long,
    id: Long,
  ) {
    driver.execute(-1233372867,
        """UPDATE memory_items SET content = ?, updatedAt = ? WHERE id = ?""", 3) {
      bindString(0, content)
      bindLong(1, updatedAt)
      bindLong(2, id)
    }
    notifyQueries(-1233372867) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Empties vectorId on every row. Each active, unexpired row with content then qualifies for
   * getActiveMemoryItemsMissingVector again. vector_memories rows are not deleted here, and no
   * vector_memories listener is notified. getMemoryIndexStates reports such rows as 'missing'
   * because of the empty vectorId.
   */
  public fun clearAllMemoryItemVectorIds() {
    driver.execute(-1183257394, """UPDATE memory_items SET vectorId = ''""", 0)
    notifyQueries(-1183257394) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Does the same vectorId reset, limited to rows whose ownerType and ownerId both match.
   */
  public fun clearMemoryItemVectorIdsByOwner(ownerType: String, ownerId: String) {
    driver.execute(-1610426295,
        """UPDATE memory_items SET vectorId = '' WHERE ownerType = ? AND ownerId = ?""", 2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
    notifyQueries(-1610426295) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Archives one owner's active rows at one level. Only rows that are 'active' right now change,
   * so archived and expired rows keep their status and updatedAt.
   */
  public fun archiveMemoryItemsByLevel(
    updatedAt: Long,
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
  ) {
    driver.execute(-1517307343, """
    |UPDATE memory_items SET status = 'archived', updatedAt = ?
    |WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? AND status = 'active'
    """.trimMargin(), 4) {
      // updatedAt comes first because its placeholder sits in SET, before the three WHERE
      // placeholders.
      bindLong(0, updatedAt)
      bindString(1, ownerType)
      bindString(2, ownerId)
      bindString(3, memoryLevel)
    }
    notifyQueries(-1517307343) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Archives one row by id whatever its current status, so an 'expired' row also becomes
   * 'archived'. restoreExpiredMemoryItems can then no longer revive it.
   */
  public fun archiveMemoryItem(updatedAt: Long, id: Long) {
    driver.execute(-455351369,
        """UPDATE memory_items SET status = 'archived', updatedAt = ? WHERE id = ?""", 2) {
          bindLong(0, updatedAt)
          bindLong(1, id)
        }
    notifyQueries(-455351369) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Records one use of a row. lastUsedAt is overwritten, and usedCount is raised inside the SQL,
   * so there is no read-then-write step in Kotlin. Example: usedCount 4 becomes 5, and two calls
   * in a row give 6.
   */
  public fun markMemoryItemUsed(
    lastUsedAt: Long,
    updatedAt: Long,
    id: Long,
  ) {
    driver.execute(-1990109123,
        """UPDATE memory_items SET lastUsedAt = ?, usedCount = usedCount + 1, updatedAt = ? WHERE id = ?""",
        3) {
      bindLong(0, lastUsedAt)
      bindLong(1, updatedAt)
      bindLong(2, id)
    }
    notifyQueries(-1990109123) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes one row by id. The vector_memories row that its vectorId names is not deleted by this
   * statement.
   */
  public fun deleteMemoryItem(id: Long) {
    driver.execute(786802174, """DELETE FROM memory_items WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(786802174) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes every row of one session, from any source and with any status.
   */
  public fun deleteMemoryItemsBySession(sessionId: String) {
    driver.execute(-1604419702, """DELETE FROM memory_items WHERE sessionId = ?""", 1) {
          bindString(0, sessionId)
        }
    notifyQueries(-1604419702) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes one owner's rows from one sourceKind. getMemoryVectorIdsByOwnerAndSourceKind reads
   * their vector ids, and only while these rows still exist.
   */
  public fun deleteMemoryItemsByOwnerAndSourceKind(
    ownerType: String,
    ownerId: String,
    sourceKind: String,
  ) {
    driver.execute(447046175,
        """DELETE FROM memory_items WHERE ownerType = ? AND ownerId = ? AND sourceKind = ?""", 3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, sourceKind)
        }
    notifyQueries(447046175) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes rows whose sourceKind and sourceRefId both match exactly. getMemoryIdsBySource selects
   * the same set.
   */
  public fun deleteMemoryItemsBySource(sourceKind: String, sourceRefId: String) {
    driver.execute(1897200807,
        """DELETE FROM memory_items WHERE sourceKind = ? AND sourceRefId = ?""", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
    notifyQueries(1897200807) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes rows under one sourceKind whose sourceRefId matches a LIKE pattern, with the same
   * pattern rules as getSourceRefIdsBySourcePrefix. Run deleteVectorsBySourcePrefix with the same
   * arguments first, because it finds the vectors through these rows.
   */
  public fun deleteMemoryItemsBySourcePrefix(sourceKind: String, sourceRefId: String) {
    driver.execute(93471257,
        """DELETE FROM memory_items WHERE sourceKind = ? AND sourceRefId LIKE ?""", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
    notifyQueries(93471257) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes the vector_memories rows named by memory rows that match the sourceKind and LIKE
   * pattern, skipping empty vectorIds. Its subquery reads memory_items, so it must run before
   * deleteMemoryItemsBySourcePrefix, or no rows remain to find the vectors through. Memory rows
   * kept after this still hold their vectorId, and getMemoryIndexStates then reports them as
   * 'missing' because the join finds no vector.
   */
  public fun deleteVectorsBySourcePrefix(sourceKind: String, sourceRefId: String) {
    driver.execute(-1805541462, """
    |DELETE FROM vector_memories
    |WHERE id IN (
    |    SELECT vectorId FROM memory_items
    |    WHERE sourceKind = ? AND sourceRefId LIKE ? AND vectorId != ''
    |)
    """.trimMargin(), 2) {
      bindString(0, sourceKind)
      bindString(1, sourceRefId)
    }
    // Only vector_memories is emitted because memory_items is unchanged. hasUsableMemoryVector and
    // getMemoryIndexStates listen on that table and get the signal; the other queries do not.
    notifyQueries(-1805541462) { emit ->
      emit("vector_memories")
    }
  }

  /**
   * Deletes one owner's rows from 'PRIVATE_CHAT' with any privacy, plus 'MANUAL_MEMORY' rows whose
   * privacy is exactly 'private'. Manual rows whose privacy is NULL or any other value stay,
   * because = never matches NULL.
   */
  public fun deletePrivateRelationshipMemoryItems(ownerType: String, ownerId: String) {
    driver.execute(1100962350,
        """DELETE FROM memory_items WHERE ownerType = ? AND ownerId = ? AND (sourceKind = 'PRIVATE_CHAT' OR (sourceKind = 'MANUAL_MEMORY' AND privacy = 'private'))""",
        2) {
      bindString(0, ownerType)
      bindString(1, ownerId)
    }
    notifyQueries(1100962350) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes every row for one owner, from any source and with any status. Their vectors in
   * vector_memories are left in place.
   */
  public fun deleteMemoryItemsByOwner(ownerType: String, ownerId: String) {
    driver.execute(-773546841,
        """DELETE FROM memory_items WHERE ownerType = ? AND ownerId = ?""", 2) {
          bindString(0, ownerType)
          bindString(1, ownerId)
        }
    notifyQueries(-773546841) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Removes every row of memory_items. Only memory_items listeners are notified, and
   * vector_memories is untouched.
   */
  public fun deleteAllMemoryItems() {
    driver.execute(1068560424, """DELETE FROM memory_items""", 0)
    notifyQueries(1068560424) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Deletes nothing, despite the name. Active rows whose expiresAt is strictly less than the bound
   * get status 'expired' and the given updatedAt. Example: with bound 1000, a row at 999 becomes
   * expired, while rows at 1000 and 1001 stay active. The status change can be undone by
   * restoreExpiredMemoryItems.
   */
  public fun deleteExpiredMemoryItems(updatedAt: Long, expiresAt: Long) {
    driver.execute(-42257628, """
    |UPDATE memory_items SET status = 'expired', updatedAt = ?
    |WHERE status = 'active' AND expiresAt < ?
    """.trimMargin(), 2) {
      bindLong(0, updatedAt)
      bindLong(1, expiresAt)
    }
    notifyQueries(-42257628) { emit ->
      emit("memory_items")
    }
  }

  /**
   * Query object for getMemoryItemsByOwner. Its arguments are held as vals and bound again on each
   * execute, so a re-run after a notification uses the same owner.
   */
  private inner class GetMemoryItemsByOwnerQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on memory_items, the only table the SELECT reads. Every write here that emits that
     * table reaches this listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    /**
     * Must name the same table as addListener so removing the listener undoes the registration.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    /**
     * Cursor indices 0 to 30 in the mapper depend on the column order of this SELECT list.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-438486156,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE ownerType = ? AND ownerId = ? ORDER BY createdAt DESC""",
        mapper, 2) {
      bindString(0, ownerType)
      bindString(1, ownerId)
    }

    /**
     * Names the source file and query label, which identifies the query object in logs and debug
     * output.
     */
    override fun toString(): String = "MemoryItems.sq:getMemoryItemsByOwner"
  }

  /**
   * Query object for getMemoryItemsByLevel. Its three strings are bound in the order ownerType,
   * ownerId, memoryLevel.
   */
  private inner class GetMemoryItemsByLevelQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryLevel: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-441785275,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? ORDER BY createdAt DESC""",
        mapper, 3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryLevel)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryItemsByLevel"
  }

  /**
   * Query object for getActiveMemoryItemsMissingVector. value fills the LIMIT placeholder, which
   * SQLite accepts as a bound parameter.
   */
  private inner class GetActiveMemoryItemsMissingVectorQuery<out T : Any>(
    public val expiresAt: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1623440633, """
    |SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items
    |WHERE status = 'active' AND expiresAt > ? AND content != '' AND vectorId = ''
    |ORDER BY createdAt ASC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
          // Index 0 is the expiry bound in WHERE and index 1 is the row cap in LIMIT, following
          // the order of the ? marks in the text.
          bindLong(0, expiresAt)
          bindLong(1, value)
        }

    override fun toString(): String = "MemoryItems.sq:getActiveMemoryItemsMissingVector"
  }

  /**
   * Query object for getActiveMemoryItemsByLevel. Its expiresAt is the lower bound the row must
   * exceed.
   */
  private inner class GetActiveMemoryItemsByLevelQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryLevel: String,
    public val expiresAt: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    /**
     * The two-key ORDER BY applies after the filter. SQLite leaves the order of rows tied on both
     * importance and createdAt unfixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1008516267, """
    |SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items
    |WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? AND status = 'active' AND expiresAt > ?
    |ORDER BY importance DESC, createdAt DESC
    """.trimMargin(), mapper, 4) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryLevel)
          bindLong(3, expiresAt)
        }

    override fun toString(): String = "MemoryItems.sq:getActiveMemoryItemsByLevel"
  }

  /**
   * Query object for getMemoryItemsByType. Its WHERE has no status term.
   */
  private inner class GetMemoryItemsByTypeQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(401648217,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE ownerType = ? AND ownerId = ? AND memoryType = ? ORDER BY createdAt DESC""",
        mapper, 3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryType)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryItemsByType"
  }

  /**
   * Query object for getMemoryItemById, with a single long bound at index 0.
   */
  private inner class GetMemoryItemByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2060430275,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE id = ?""",
        mapper, 1) {
          bindLong(0, id)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryItemById"
  }

  /**
   * Query object for getMemoryItemsBySource. Both arguments are compared with =.
   */
  private inner class GetMemoryItemsBySourceQuery<out T : Any>(
    public val sourceKind: String,
    public val sourceRefId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-600819846,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE sourceKind = ? AND sourceRefId = ?""",
        mapper, 2) {
      bindString(0, sourceKind)
      bindString(1, sourceRefId)
    }

    override fun toString(): String = "MemoryItems.sq:getMemoryItemsBySource"
  }

  /**
   * Query object for getActiveMemoryItemByContent, with five strings bound in WHERE order.
   */
  private inner class GetActiveMemoryItemByContentQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryLevel: String,
    public val memoryType: String,
    public val content: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    /**
     * LIMIT 1 after ORDER BY updatedAt DESC keeps only the latest edited match when several
     * identical active rows exist.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1265190641, """
    |SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items
    |WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? AND memoryType = ? AND content = ? AND status = 'active'
    |ORDER BY updatedAt DESC LIMIT 1
    """.trimMargin(), mapper, 5) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryLevel)
          bindString(3, memoryType)
          bindString(4, content)
        }

    override fun toString(): String = "MemoryItems.sq:getActiveMemoryItemByContent"
  }

  /**
   * Query object for getMemoryItemsForBatch. createdAt is the lower window bound and createdAt_
   * the upper one.
   */
  private inner class GetMemoryItemsForBatchQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryLevel: String,
    public val createdAt: Long,
    public val createdAt_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1659263975,
        """SELECT memory_items.id, memory_items.ownerType, memory_items.ownerId, memory_items.memoryLevel, memory_items.memoryType, memory_items.sourceKind, memory_items.sourceRefId, memory_items.sessionId, memory_items.content, memory_items.nickname, memory_items.importance, memory_items.privacy, memory_items.unmetNeed, memory_items.location, memory_items.emotionValence, memory_items.eventTime, memory_items.createdAt, memory_items.updatedAt, memory_items.expiresAt, memory_items.status, memory_items.scheduledTime, memory_items.action, memory_items.careType, memory_items.topicKey, memory_items.sourceActor, memory_items.sourceTarget, memory_items.lastUsedAt, memory_items.usedCount, memory_items.confidence, memory_items.rawJson, memory_items.vectorId FROM memory_items WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? AND createdAt BETWEEN ? AND ? ORDER BY createdAt ASC""",
        mapper, 5) {
          // The two long bounds go to indices 3 and 4, after the three strings, because BETWEEN
          // comes last in the WHERE.
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryLevel)
          bindLong(3, createdAt)
          bindLong(4, createdAt_)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryItemsForBatch"
  }

  /**
   * Query object for getMemoryIdsBySession. It selects only id, so the mapper reads column 0.
   */
  private inner class GetMemoryIdsBySessionQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-561965793, """SELECT id FROM memory_items WHERE sessionId = ?""",
        mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "MemoryItems.sq:getMemoryIdsBySession"
  }

  /**
   * Query object for getMemoryIdsBySessionForRepair. The two sourceKind values are literals in the
   * SQL, so only sessionId is bound.
   */
  private inner class GetMemoryIdsBySessionForRepairQuery<out T : Any>(
    public val sessionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(861633367,
        """SELECT id FROM memory_items WHERE sessionId = ? AND sourceKind IN ('PRIVATE_CHAT', 'GROUP_CHAT')""",
        mapper, 1) {
      bindString(0, sessionId)
    }

    override fun toString(): String = "MemoryItems.sq:getMemoryIdsBySessionForRepair"
  }

  /**
   * Query object for findEquivalentLiveMemory. It holds ten arguments, and privacy is the only
   * nullable one.
   */
  private inner class FindEquivalentLiveMemoryQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val memoryLevel: String,
    public val memoryType: String,
    public val content: String,
    public val sourceKind: String,
    public val sourceRefId: String,
    public val sessionId: String,
    public val privacy: String?,
    public val expiresAt: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(976513455, """
    |SELECT id FROM memory_items
    |WHERE ownerType = ? AND ownerId = ? AND memoryLevel = ? AND memoryType = ?
    |AND content = ? AND sourceKind = ? AND sourceRefId = ? AND sessionId = ?
    |AND privacy IS ? AND status = 'active' AND expiresAt > ?
    |ORDER BY id DESC LIMIT 1
    """.trimMargin(), mapper, 10) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, memoryLevel)
          bindString(3, memoryType)
          bindString(4, content)
          bindString(5, sourceKind)
          bindString(6, sourceRefId)
          bindString(7, sessionId)
          // A null privacy binds as SQL NULL, which the IS comparison needs in order to match rows
          // with no privacy.
          bindString(8, privacy)
          bindLong(9, expiresAt)
        }

    override fun toString(): String = "MemoryItems.sq:findEquivalentLiveMemory"
  }

  /**
   * Query object for getMemoryIdsBySource. Its WHERE is the same as GetMemoryItemsBySourceQuery,
   * but it selects only id.
   */
  private inner class GetMemoryIdsBySourceQuery<out T : Any>(
    public val sourceKind: String,
    public val sourceRefId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-701570958, """SELECT id FROM memory_items WHERE sourceKind = ? AND sourceRefId = ?""",
        mapper, 2) {
      bindString(0, sourceKind)
      bindString(1, sourceRefId)
    }

    override fun toString(): String = "MemoryItems.sq:getMemoryIdsBySource"
  }

  /**
   * Query object for getMemoryVectorId. It listens only on memory_items, because only the row's
   * vectorId column is read.
   */
  private inner class GetMemoryVectorIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1355845514,
        """SELECT vectorId FROM memory_items WHERE id = ?""", mapper, 1) {
          bindLong(0, id)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryVectorId"
  }

  /**
   * Query object for hasUsableMemoryVector. It joins memory_items to vector_memories on the
   * vector's id.
   */
  private inner class HasUsableMemoryVectorQuery<out T : Any>(
    public val id: Long,
    public val embeddingSignature: String,
    public val expiresAt: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both tables because the answer changes when either the memory row or its vector
      // changes. This is how deleteVectorsBySourcePrefix, which emits only vector_memories, still
      // reaches this query.
      driver.addListener("memory_items", "vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", "vector_memories", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-286188521, """
    |SELECT COUNT(*) > 0 FROM memory_items m JOIN vector_memories v ON v.id = m.vectorId
    |WHERE m.id = ? AND m.status = 'active' AND v.embeddingSignature = ? AND v.expiresAt > ?
    """.trimMargin(), mapper, 3) {
      bindLong(0, id)
      bindString(1, embeddingSignature)
      bindLong(2, expiresAt)
    }

    override fun toString(): String = "MemoryItems.sq:hasUsableMemoryVector"
  }

  /**
   * Query object for getMemoryIndexStates. Its SQL text depends on whether signature is null.
   */
  private inner class GetMemoryIndexStatesQuery<out T : Any>(
    public val now: Long,
    public val signature: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers on both tables, since a state can move when either the memory row or the joined
      // vector changes.
      driver.addListener("memory_items", "vector_memories", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", "vector_memories", listener = listener)
    }

    /**
     * Builds the SQL on every execute instead of holding one fixed string, because the signature
     * test has to change form when signature is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // In SQL, v.embeddingSignature != NULL is never true, so with a null signature a plain !=
      // would never give 'stale'. IS NOT treats NULL as a value. Example: with signature null, a
      // vector signed 'sigA' is 'stale', and one with a NULL signature goes on to the expiry
      // check.
      val signaturePredicate = if (signature == null) "IS NOT" else "!="
      // CASE branches are tested top to bottom and the first true one wins. Trace with now = 100:
      // an 'archived' row is 'inactive' even without a vector. An active row with expiresAt 100 is
      // 'expired'. One with expiresAt 200 and vectorId '' is 'missing'. With vectorId 'v1' signed
      // 'sigA' against argument 'sigB', it is 'stale'. With matching signatures and vector
      // expiresAt 90, it is 'expired'; with vector expiresAt 150, it is 'ready'. The LEFT JOIN
      // keeps rows with no vector so they can be reported.
      val sql = """
    |SELECT m.id, CASE
    |WHEN m.status != 'active' THEN 'inactive'
    |WHEN m.expiresAt <= ? THEN 'expired'
    |WHEN m.vectorId = '' OR v.id IS NULL THEN 'missing'
    |WHEN v.embeddingSignature $signaturePredicate ? THEN 'stale'
    |WHEN v.expiresAt <= ? THEN 'expired'
    |ELSE 'ready' END AS indexState
    |FROM memory_items m LEFT JOIN vector_memories v ON v.id = m.vectorId
    """.trimMargin()
      // Passes null in place of a fixed statement identifier, since the SQL text differs between
      // the two predicate forms. The three placeholders take now, the signature, and now again,
      // for the memory row's expiry and the vector's expiry.
      return driver.executeQuery(null, sql, mapper, 3) {
        bindLong(0, now)
        // A null signature binds as SQL NULL, which only the IS NOT form compares as intended.
        bindString(1, signature)
        bindLong(2, now)
      }
    }

    override fun toString(): String = "MemoryItems.sq:getMemoryIndexStates"
  }

  /**
   * Query object for getSourceRefIdsBySourcePrefix. The second argument is used as a LIKE pattern,
   * not as a plain value.
   */
  private inner class GetSourceRefIdsBySourcePrefixQuery<out T : Any>(
    public val sourceKind: String,
    public val sourceRefId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    /**
     * DISTINCT collapses repeated sourceRefIds, so each matching value appears once however many
     * rows share it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1012600283,
        """SELECT DISTINCT sourceRefId FROM memory_items WHERE sourceKind = ? AND sourceRefId LIKE ?""",
        mapper, 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }

    override fun toString(): String = "MemoryItems.sq:getSourceRefIdsBySourcePrefix"
  }

  /**
   * Query object for getMemoryVectorIdsByOwnerAndSourceKind, with three strings bound in WHERE
   * order.
   */
  private inner class GetMemoryVectorIdsByOwnerAndSourceKindQuery<out T : Any>(
    public val ownerType: String,
    public val ownerId: String,
    public val sourceKind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_items", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_items", listener = listener)
    }

    /**
     * vectorId != '' drops rows without a vector, so the result holds only ids that can name a
     * vector_memories row. Rows sharing a vectorId still repeat, since there is no DISTINCT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1710052007, """
    |SELECT vectorId FROM memory_items
    |WHERE ownerType = ? AND ownerId = ? AND sourceKind = ? AND vectorId != ''
    """.trimMargin(), mapper, 3) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, sourceKind)
        }

    override fun toString(): String = "MemoryItems.sq:getMemoryVectorIdsByOwnerAndSourceKind"
  }
}
