/*
 * Wraps the SQL on moment_likes. getLikes returns a lazy query that re-runs when moment_likes
 * changes, and each of the two writes notifies listeners of that table after it runs. Writes
 * notify only moment_likes, so a moment's stored likeCount stays as it was until
 * MomentsQueries.backfillLikeCounts recounts it.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the moment_likes table; one like per operator per moment.
 */
public class MomentLikesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /** The likes of one moment, oldest first. */
  public fun <T : Any> getLikes(momentId: Long, mapper: (
    id: Long,
    momentId: Long,
    operatorId: String,
    operatorName: String,
    createdAt: Long,
  ) -> T): Query<T> = GetLikesQuery(momentId) { cursor ->
    mapper(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getLong(4)!!)
  }

  public fun insertLike(
    momentId: Long,
    operatorId: String,
    operatorName: String,
    createdAt: Long,
  ) {
    // A second like by the same operator is dropped by the unique index.
    driver.execute(-416352358, """
        |INSERT OR IGNORE INTO moment_likes(momentId, operatorId, operatorName, createdAt)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind positions are zero-based and follow the placeholder order; the 4 passed above is
          // the parameter count.
          bindLong(0, momentId)
          bindString(1, operatorId)
          bindString(2, operatorName)
          bindLong(3, createdAt)
        }
    notifyQueries(-416352358) { emit ->
      emit("moment_likes")
    }
  }

  /**
   * Removes likes whose momentId has no moments row, such as those left after
   * MomentsQueries.deleteMomentsBefore; likes of a moment that still exists are kept.
   */
  public fun deleteOrphanedLikes() {
    driver.execute(-1490523520, """DELETE FROM moment_likes WHERE momentId NOT IN (SELECT id FROM moments)""", 0)
    notifyQueries(-1490523520) { emit ->
      emit("moment_likes")
    }
  }

  private inner class GetLikesQuery<out T : Any>(
    public val momentId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener covers the whole table, not one momentId, so a like on any moment re-runs this
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("moment_likes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("moment_likes", listener = listener)
    }

    /**
     * Ties on createdAt fall back to id, so two likes in the same millisecond keep a fixed order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-62735120, """SELECT moment_likes.id, moment_likes.momentId, moment_likes.operatorId, moment_likes.operatorName, moment_likes.createdAt FROM moment_likes WHERE momentId = ? ORDER BY createdAt ASC, id ASC""", mapper, 1) {
      bindLong(0, momentId)
    }

    override fun toString(): String = "MomentLikes.sq:getLikes"
  }
}
