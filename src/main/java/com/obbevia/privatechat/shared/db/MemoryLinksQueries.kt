/*
 * Reads and changes rows of the memory_links table through a SqlDriver, each row linking a parent
 * memory id to a child memory id. Read methods return Query objects whose inner classes hold the
 * parent id and run their SELECT only when executed, listening under the "memory_links" key. Every
 * write runs its statement and then calls notifyQueries with that same key, so live queries on the
 * table are told to re-run.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MemoryLinksQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4 in the order the SELECT lists them, and each is forced
   * non-null with !!, so a NULL in any column throws while mapping.
   */
  public fun <T : Any> getMemoryLinksByParent(parentMemoryId: Long,
      mapper: (
    id: Long,
    parentMemoryId: Long,
    childMemoryId: Long,
    linkType: String,
    createdAt: Long,
  ) -> T): Query<T> = GetMemoryLinksByParentQuery(parentMemoryId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Default overload that builds a Memory_links value per row, keeping the SELECT's id-ascending
   * order.
   */
  public fun getMemoryLinksByParent(parentMemoryId: Long): Query<Memory_links> =
      getMemoryLinksByParent(parentMemoryId) { id, parentMemoryId_, childMemoryId, linkType,
      createdAt ->
    Memory_links(
      id,
      parentMemoryId_,
      childMemoryId,
      linkType,
      createdAt
    )
  }

  /**
   * Yields only childMemoryId values, and the SELECT has no ORDER BY, so their order is not fixed.
   */
  public fun getChildMemoryIds(parentMemoryId: Long): Query<Long> = GetChildMemoryIdsQuery(parentMemoryId) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertMemoryLink(
    parentMemoryId: Long,
    childMemoryId: Long,
    linkType: String,
    createdAt: Long,
  ) {
    // With INSERT OR REPLACE, a row that breaks a uniqueness constraint on memory_links replaces
    // the existing row instead of failing; id is not bound, so the table supplies it.
    driver.execute(-574795796, """
        |INSERT OR REPLACE INTO memory_links(parentMemoryId, childMemoryId, linkType, createdAt)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, parentMemoryId)
          bindLong(1, childMemoryId)
          bindString(2, linkType)
          bindLong(3, createdAt)
        }
    notifyQueries(-574795796) { emit ->
      emit("memory_links")
    }
  }

  public fun deleteMemoryLinksByParent(parentMemoryId: Long) {
    driver.execute(612950742, """DELETE FROM memory_links WHERE parentMemoryId = ?""", 1) {
          bindLong(0, parentMemoryId)
        }
    notifyQueries(612950742) { emit ->
      emit("memory_links")
    }
  }

  public fun deleteMemoryLinksByChild(childMemoryId: Long) {
    driver.execute(1254892912, """DELETE FROM memory_links WHERE childMemoryId = ?""", 1) {
          bindLong(0, childMemoryId)
        }
    notifyQueries(1254892912) { emit ->
      emit("memory_links")
    }
  }

  /**
   * Removes each link where either end is a memory item of this owner whose source is
   * PRIVATE_CHAT, or MANUAL_MEMORY with privacy 'private'. The owner pair is bound twice, once per
   * subquery, so both pairs should hold the same values; different pairs would match parents of
   * one owner and children of another.
   */
  public fun deleteMemoryLinksForOwnerPrivateSource(
    ownerType: String,
    ownerId: String,
    ownerType_: String,
    ownerId_: String,
  ) {
    driver.execute(-1581022369, """
        |DELETE FROM memory_links
        |WHERE parentMemoryId IN (SELECT id FROM memory_items WHERE ownerType = ? AND ownerId = ? AND (sourceKind = 'PRIVATE_CHAT' OR (sourceKind = 'MANUAL_MEMORY' AND privacy = 'private')))
        |   OR childMemoryId IN (SELECT id FROM memory_items WHERE ownerType = ? AND ownerId = ? AND (sourceKind = 'PRIVATE_CHAT' OR (sourceKind = 'MANUAL_MEMORY' AND privacy = 'private')))
        """.trimMargin(), 4) {
          bindString(0, ownerType)
          bindString(1, ownerId)
          bindString(2, ownerType_)
          bindString(3, ownerId_)
        }
    notifyQueries(-1581022369) { emit ->
      emit("memory_links")
    }
  }

  public fun deleteOrphanedMemoryLinks() {
    // Removes links whose ends no longer exist; for example, a link with parentMemoryId 7 goes
    // once no memory_items row has id 7, even if its child remains.
    driver.execute(-1429855954, """
        |DELETE FROM memory_links
        |WHERE parentMemoryId NOT IN (SELECT id FROM memory_items)
        |   OR childMemoryId NOT IN (SELECT id FROM memory_items)
        """.trimMargin(), 0)
    notifyQueries(-1429855954) { emit ->
      emit("memory_links")
    }
  }

  public fun deleteAllMemoryLinks() {
    driver.execute(1660003610, """DELETE FROM memory_links""", 0)
    // Listeners are notified even when the table was already empty.
    notifyQueries(1660003610) { emit ->
      emit("memory_links")
    }
  }

  /**
   * Keeps parentMemoryId so that every execute binds it again, and a re-run after a notification
   * reads current rows for the same parent.
   */
  private inner class GetMemoryLinksByParentQuery<out T : Any>(
    public val parentMemoryId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_links", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_links", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1780820411,
        """SELECT memory_links.id, memory_links.parentMemoryId, memory_links.childMemoryId, memory_links.linkType, memory_links.createdAt FROM memory_links WHERE parentMemoryId = ? ORDER BY id ASC""",
        mapper, 1) {
      bindLong(0, parentMemoryId)
    }

    override fun toString(): String = "MemoryLinks.sq:getMemoryLinksByParent"
  }

  private inner class GetChildMemoryIdsQuery<out T : Any>(
    public val parentMemoryId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("memory_links", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("memory_links", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1673238649, """SELECT childMemoryId FROM memory_links WHERE parentMemoryId = ?""",
        mapper, 1) {
      bindLong(0, parentMemoryId)
    }

    override fun toString(): String = "MemoryLinks.sq:getChildMemoryIds"
  }
}
