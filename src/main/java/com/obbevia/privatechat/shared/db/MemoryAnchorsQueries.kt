/*
 * Appends memory_anchors rows and prunes them, both by count per operator and by expiry. Each of
 * the three writes emits "memory_anchors" after its statement runs.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Writes for the memory_anchors table.
 */
public class MemoryAnchorsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun insertAnchor(
    sessionId: String,
    operatorId: String,
    type: String,
    content: String,
    isPrivate: Long,
    createdAt: Long,
    expiresAt: Long,
    source: String,
    sourceName: String,
    sourceActor: String,
    sourceTarget: String,
    importance: String,
    knownFrom: String,
  ) {
    driver.execute(-573348231, """
        |INSERT INTO memory_anchors(sessionId, operatorId, type, content, isPrivate, createdAt, expiresAt, source, sourceName, sourceActor, sourceTarget, importance, knownFrom)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, sessionId)
          bindString(1, operatorId)
          bindString(2, type)
          bindString(3, content)
          bindLong(4, isPrivate)
          bindLong(5, createdAt)
          bindLong(6, expiresAt)
          bindString(7, source)
          bindString(8, sourceName)
          bindString(9, sourceActor)
          bindString(10, sourceTarget)
          bindString(11, importance)
          bindString(12, knownFrom)
        }
    notifyQueries(-573348231) { emit ->
      emit("memory_anchors")
    }
  }

  /**
   * The two operator ids fill the outer and inner placeholders. With one operator, a limit of 20
   * and 25 anchors, the 5 oldest by createdAt (then id) are deleted. A limit of 0 leaves the
   * subquery empty and deletes all of that operator's anchors. SQLite treats a negative LIMIT as
   * no limit, so then none are deleted.
   */
  public fun deleteAnchorsBeyond(
    operatorId: String,
    operatorId_: String,
    limit: Long,
  ) {
    // Keeps the operator's newest `limit` anchors.
    driver.execute(-544304617, """
        |DELETE FROM memory_anchors WHERE operatorId = ? AND id NOT IN (
        |SELECT id FROM memory_anchors WHERE operatorId = ? ORDER BY createdAt DESC, id DESC LIMIT ?
        |)
        """.trimMargin(), 3) {
          bindString(0, operatorId)
          bindString(1, operatorId_)
          bindLong(2, limit)
        }
    notifyQueries(-544304617) { emit ->
      emit("memory_anchors")
    }
  }

  /**
   * With a cutoff of 1000, this removes expiresAt 999 but keeps 1000 and 0.
   */
  public fun deleteExpiredAnchors(expiresAt: Long) {
    // An expiresAt of 0 means the anchor never expires.
    driver.execute(-63933265, """DELETE FROM memory_anchors WHERE expiresAt > 0 AND expiresAt < ?""", 1) {
          bindLong(0, expiresAt)
        }
    notifyQueries(-63933265) { emit ->
      emit("memory_anchors")
    }
  }
}
