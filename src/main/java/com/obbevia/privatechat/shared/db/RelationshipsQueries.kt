/*
 * Wraps the SQL on relationships, rows that link one operator to another and carry a copy of the
 * other operator's name. getRelationships is a lazy query on the table that re-runs whenever a
 * write emits "relationships". The writes insert or replace by pair, delete by one side or both,
 * copy in a new name, and relink rows by name. The copied name is what lets
 * linkRelationshipsByName reattach rows whose relatedOperatorId no longer matches any operator.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the relationships table; (operatorId, relatedOperatorId) is unique.
 */
public class RelationshipsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> getRelationships(operatorId: String, mapper: (
    id: Long,
    operatorId: String,
    relatedOperatorId: String,
    relatedOperatorName: String,
    type: String,
    intimacy: Long,
    isPreset: Long,
    note: String,
  ) -> T): Query<T> = GetRelationshipsQuery(operatorId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun insertRelationship(
    operatorId: String,
    relatedOperatorId: String,
    relatedOperatorName: String,
    type: String,
    intimacy: Long,
    isPreset: Long,
    note: String,
  ) {
    // A second row for the same pair replaces the first.
    driver.execute(-1887256166, """
        |INSERT OR REPLACE INTO relationships(operatorId, relatedOperatorId, relatedOperatorName, type, intimacy, isPreset, note)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // Under INSERT OR REPLACE, a clash on the pair deletes the old row and inserts a new one
          // with a freshly assigned id, normally one above the largest. A replaced row therefore
          // usually moves to the end of getRelationships, which orders by id.
          bindString(0, operatorId)
          bindString(1, relatedOperatorId)
          bindString(2, relatedOperatorName)
          bindString(3, type)
          bindLong(4, intimacy)
          bindLong(5, isPreset)
          bindString(6, note)
        }
    notifyQueries(-1887256166) { emit ->
      emit("relationships")
    }
  }

  /**
   * Removes only the rows owned by operatorId; rows in which other operators point at it stay.
   */
  public fun deleteRelationshipsByOperator(operatorId: String) {
    driver.execute(-554065438, """DELETE FROM relationships WHERE operatorId = ?""", 1) {
          bindString(0, operatorId)
        }
    notifyQueries(-554065438) { emit ->
      emit("relationships")
    }
  }

  /**
   * Called with the same id twice, it drops every row on either side of that operator; with two
   * different ids it deletes the rows owned by the first plus the rows pointing at the second.
   */
  public fun deleteRelationshipsOfOperator(operatorId: String, relatedOperatorId: String) {
    driver.execute(1168122722, """DELETE FROM relationships WHERE operatorId = ? OR relatedOperatorId = ?""", 2) {
          bindString(0, operatorId)
          bindString(1, relatedOperatorId)
        }
    notifyQueries(1168122722) { emit ->
      emit("relationships")
    }
  }

  /**
   * Parameter order is (name, id). Every row pointing at the id takes the new name, whoever owns
   * that row.
   */
  public fun updateRelatedOperatorName(relatedOperatorName: String, relatedOperatorId: String) {
    driver.execute(1673387880, """UPDATE relationships SET relatedOperatorName = ? WHERE relatedOperatorId = ?""", 2) {
          bindString(0, relatedOperatorName)
          bindString(1, relatedOperatorId)
        }
    notifyQueries(1673387880) { emit ->
      emit("relationships")
    }
  }

  /**
   * Points rows that name an operator, but hold no existing operator id, at that operator's id.
   */
  public fun linkRelationshipsByName() {
    // UPDATE OR IGNORE skips, unchanged, any row whose new relatedOperatorId would repeat an
    // existing (operatorId, relatedOperatorId) pair. The EXISTS clause keeps rows with no matching
    // name from being set to NULL by the empty subquery. When several operators share a name, the
    // subquery takes whichever row SQLite returns first.
    driver.execute(1089898970, """
        |UPDATE OR IGNORE relationships
        |SET relatedOperatorId = (SELECT id FROM operators WHERE operators.name = relationships.relatedOperatorName)
        |WHERE relatedOperatorId NOT IN (SELECT id FROM operators)
        |AND EXISTS (SELECT 1 FROM operators WHERE operators.name = relationships.relatedOperatorName)
        """.trimMargin(), 0)
    notifyQueries(1089898970) { emit ->
      emit("relationships")
    }
  }

  private inner class GetRelationshipsQuery<out T : Any>(
    public val operatorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("relationships", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("relationships", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-601195058, """SELECT relationships.id, relationships.operatorId, relationships.relatedOperatorId, relationships.relatedOperatorName, relationships.type, relationships.intimacy, relationships.isPreset, relationships.note FROM relationships WHERE operatorId = ? ORDER BY id""", mapper, 1) {
      bindString(0, operatorId)
    }

    override fun toString(): String = "Relationships.sq:getRelationships"
  }
}
