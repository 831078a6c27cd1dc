/*
 * Reads and writes comments attached to moments, each row carrying a momentId and a
 * parentCommentId. getCommentById, getComments and getUnreadComments return observable Query
 * objects listening on "moment_comments". Every write here emits that name after its statement, so
 * open comment lists re-read on insert, mark-read or cleanup. getLastInsertRowId runs once per
 * call without listeners and gives the id after insertComment.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the moment_comments table.
 */
public class MomentCommentsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Binds id and reads nine columns with !!, so any NULL column throws NullPointerException during
   * mapping.
   */
  public fun <T : Any> getCommentById(id: Long, mapper: (
    id: Long,
    momentId: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    parentCommentId: Long,
    replyToName: String,
    createdAt: Long,
    isRead: Long,
  ) -> T): Query<T> = GetCommentByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Returns a moment's comments oldest first with ties by ascending id, the reverse of
   * getUnreadComments' order.
   */
  public fun <T : Any> getComments(momentId: Long, mapper: (
    id: Long,
    momentId: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    parentCommentId: Long,
    replyToName: String,
    createdAt: Long,
    isRead: Long,
  ) -> T): Query<T> = GetCommentsQuery(momentId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * last_insert_rowid() is per connection and reports the latest insert into any table. It gives a
   * comment's id only if called right after insertComment, with no other insert on that connection
   * in between.
   */
  public fun getLastInsertRowId(): ExecutableQuery<Long> = Query(1498850066, driver, "MomentComments.sq", "getLastInsertRowId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * id is not bound, so the database assigns it and getLastInsertRowId reads it back. isRead is
   * stored as passed, so inserting 0 puts the comment in getUnreadComments.
   */
  public fun insertComment(
    momentId: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    parentCommentId: Long,
    replyToName: String,
    createdAt: Long,
    isRead: Long,
  ) {
    driver.execute(586970052, """
        |INSERT INTO moment_comments(momentId, operatorId, operatorName, content, parentCommentId, replyToName, createdAt, isRead)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindLong(0, momentId)
          bindString(1, operatorId)
          bindString(2, operatorName)
          bindString(3, content)
          bindLong(4, parentCommentId)
          bindString(5, replyToName)
          bindLong(6, createdAt)
          bindLong(7, isRead)
        }
    notifyQueries(586970052) { emit ->
      emit("moment_comments")
    }
  }

  /** Comments not yet read, newest first. */
  public fun <T : Any> getUnreadComments(mapper: (
    id: Long,
    momentId: Long,
    operatorId: String,
    operatorName: String,
    content: String,
    parentCommentId: Long,
    replyToName: String,
    createdAt: Long,
    isRead: Long,
  ) -> T): Query<T> = Query(-1183204547, arrayOf("moment_comments"), driver, "MomentComments.sq", "getUnreadComments",
      "SELECT moment_comments.id, moment_comments.momentId, moment_comments.operatorId, moment_comments.operatorName, moment_comments.content, moment_comments.parentCommentId, moment_comments.replyToName, moment_comments.createdAt, moment_comments.isRead FROM moment_comments WHERE isRead = 0 ORDER BY createdAt DESC, id DESC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Sets isRead to 1, which drops the row from getUnreadComments since that query filters on
   * isRead = 0; an unknown id updates nothing.
   */
  public fun markCommentRead(id: Long) {
    driver.execute(1402316587, """UPDATE moment_comments SET isRead = 1 WHERE id = ?""", 1) {
      bindLong(0, id)
    }
    notifyQueries(1402316587) { emit ->
      emit("moment_comments")
    }
  }

  /**
   * Removes comments whose momentId matches no row in moments. It reads moments but emits only
   * "moment_comments", so only queries on this table are notified.
   */
  public fun deleteOrphanedComments() {
    driver.execute(-547262104, """DELETE FROM moment_comments WHERE momentId NOT IN (SELECT id FROM moments)""", 0)
    notifyQueries(-547262104) { emit ->
      emit("moment_comments")
    }
  }

  /**
   * Re-runs when any write emits "moment_comments", not only writes to this id.
   */
  private inner class GetCommentByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moment_comments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moment_comments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1758234365, """SELECT moment_comments.id, moment_comments.momentId, moment_comments.operatorId, moment_comments.operatorName, moment_comments.content, moment_comments.parentCommentId, moment_comments.replyToName, moment_comments.createdAt, moment_comments.isRead FROM moment_comments WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "MomentComments.sq:getCommentById"
  }

  /**
   * Binds momentId on every execution and shares the same table listener as the other comment
   * queries.
   */
  private inner class GetCommentsQuery<out T : Any>(
    public val momentId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moment_comments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moment_comments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(702455112, """SELECT moment_comments.id, moment_comments.momentId, moment_comments.operatorId, moment_comments.operatorName, moment_comments.content, moment_comments.parentCommentId, moment_comments.replyToName, moment_comments.createdAt, moment_comments.isRead FROM moment_comments WHERE momentId = ? ORDER BY createdAt ASC, id ASC""", mapper, 1) {
      bindLong(0, momentId)
    }

    override fun toString(): String = "MomentComments.sq:getComments"
  }
}
