/*
 * Wraps the SQL on moments. The three reads return lazy queries bound to their arguments, and each
 * re-runs when a write notifies the moments table; getLastInsertRowId is a one-shot read with no
 * listener. Each write runs its statement through the driver and then emits "moments" so those
 * listeners refresh. likeCount and commentCount are stored rather than computed on read: the
 * backfill methods recount them from moment_likes and moment_comments, and writes to those tables
 * alone leave them unchanged.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the moments table. Feed pages are newest first on (createdAt, id).
 */
public class MomentsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one row because it filters on id, and a missing id gives an empty result. Each
   * mapper reads columns by position in SELECT order, and the !! throws if a column comes back
   * NULL.
   */
  public fun <T : Any> getMoment(id: Long, mapper: (
    id: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    isUserPost: Long,
    mentionedOperatorIds: String,
    likeCount: Long,
    commentCount: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetMomentQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Offset paging over the newest-first order: limit 20 with offset 40 returns rows 41 to 60. A
   * moment inserted between two page loads shifts later pages by one, so a row can appear on two
   * pages.
   */
  public fun <T : Any> getMomentsPaged(limit: Long, offset: Long, mapper: (
    id: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    isUserPost: Long,
    mentionedOperatorIds: String,
    likeCount: Long,
    commentCount: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetMomentsPagedQuery(limit, offset) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Keyset paging: pass the last row of the previous page as (createdAt, createdAt_, id), with the
   * same time in both. With (100, 100, 7), all rows before 100 plus the rows at 100 with id below
   * 7 follow, newest first, so inserts above the cursor do not shift the page.
   */
  public fun <T : Any> getMomentsBefore(createdAt: Long, createdAt_: Long, id: Long, limit: Long, mapper: (
    id: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    isUserPost: Long,
    mentionedOperatorIds: String,
    likeCount: Long,
    commentCount: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetMomentsBeforeQuery(createdAt, createdAt_, id, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * last_insert_rowid() is per connection, so it gives insertMoment's new id only when read on the
   * same connection right after that insert, for instance inside one transaction. It is built
   * without table names, so it never re-runs on change.
   */
  public fun getLastInsertRowId(): ExecutableQuery<Long> = Query(1465022449, driver, "Moments.sq", "getLastInsertRowId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertMoment(
    operatorId: String,
    operatorName: String,
    content: String,
    isUserPost: Long,
    mentionedOperatorIds: String,
    likeCount: Long,
    commentCount: Long,
    createdAt: Long,
  ) {
    driver.execute(-683088870, """
        |INSERT INTO moments(operatorId, operatorName, content, isUserPost, mentionedOperatorIds, likeCount, commentCount, createdAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Positions 0 to 7 follow the column list of the INSERT; likeCount and commentCount are
          // stored as given, with no check against the child tables.
          bindString(0, operatorId)
          bindString(1, operatorName)
          bindString(2, content)
          bindLong(3, isUserPost)
          bindString(4, mentionedOperatorIds)
          bindLong(5, likeCount)
          bindLong(6, commentCount)
          bindLong(7, createdAt)
        }
    notifyQueries(-683088870) { emit ->
      emit("moments")
    }
  }

  public fun backfillLikeCounts() {
    // Runs a correlated COUNT per moment: a moment with no likes gets 0, and one with 3 likes gets
    // 3. It rewrites every row, so its cost grows with the table.
    driver.execute(-1949815930, """UPDATE moments SET likeCount = (SELECT COUNT(*) FROM moment_likes WHERE moment_likes.momentId = moments.id)""", 0)
    notifyQueries(-1949815930) { emit ->
      emit("moments")
    }
  }

  public fun backfillCommentCounts() {
    // The same recount, done for comments from moment_comments.
    driver.execute(-179338024, """UPDATE moments SET commentCount = (SELECT COUNT(*) FROM moment_comments WHERE moment_comments.momentId = moments.id)""", 0)
    notifyQueries(-179338024) { emit ->
      emit("moments")
    }
  }

  /**
   * Only strictly older rows are deleted; a moment whose createdAt equals the cutoff stays. Likes
   * of deleted moments remain until MomentLikesQueries.deleteOrphanedLikes runs.
   */
  public fun deleteMomentsBefore(createdAt: Long) {
    driver.execute(-1879635258, """DELETE FROM moments WHERE createdAt < ?""", 1) {
          bindLong(0, createdAt)
        }
    notifyQueries(-1879635258) { emit ->
      emit("moments")
    }
  }

  private inner class GetMomentQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-4167019, """SELECT moments.id, moments.operatorId, moments.operatorName, moments.content, moments.isUserPost, moments.mentionedOperatorIds, moments.likeCount, moments.commentCount, moments.createdAt FROM moments WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Moments.sq:getMoment"
  }

  private inner class GetMomentsPagedQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moments", listener = listener)
    }

    /**
     * id DESC breaks ties on createdAt, so the order, and with it the offset, stays stable across
     * runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(387691991, """SELECT moments.id, moments.operatorId, moments.operatorName, moments.content, moments.isUserPost, moments.mentionedOperatorIds, moments.likeCount, moments.commentCount, moments.createdAt FROM moments ORDER BY createdAt DESC, id DESC LIMIT ? OFFSET ?""", mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "Moments.sq:getMomentsPaged"
  }

  private inner class GetMomentsBeforeQuery<out T : Any>(
    public val createdAt: Long,
    public val createdAt_: Long,
    public val id: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1263583843, """
        |SELECT moments.id, moments.operatorId, moments.operatorName, moments.content, moments.isUserPost, moments.mentionedOperatorIds, moments.likeCount, moments.commentCount, moments.createdAt FROM moments WHERE createdAt < ? OR (createdAt = ? AND id < ?)
        |ORDER BY createdAt DESC, id DESC LIMIT ?
        """.trimMargin(), mapper, 4) {
      bindLong(0, createdAt)
      bindLong(1, createdAt_)
      bindLong(2, id)
      bindLong(3, limit)
    }

    override fun toString(): String = "Moments.sq:getMomentsBefore"
  }
}
