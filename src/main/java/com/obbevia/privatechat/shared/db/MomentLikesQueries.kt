package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Writes for the moment_likes table; one like per operator per moment.
 */
public class MomentLikesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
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
          bindLong(0, momentId)
          bindString(1, operatorId)
          bindString(2, operatorName)
          bindLong(3, createdAt)
        }
    notifyQueries(-416352358) { emit ->
      emit("moment_likes")
    }
  }

  public fun deleteOrphanedLikes() {
    driver.execute(-1490523520, """DELETE FROM moment_likes WHERE momentId NOT IN (SELECT id FROM moments)""", 0)
    notifyQueries(-1490523520) { emit ->
      emit("moment_likes")
    }
  }
}
