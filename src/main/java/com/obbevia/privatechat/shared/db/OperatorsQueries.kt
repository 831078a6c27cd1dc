/*
 * Wraps the SQL on operators, a 22-column row of text, integer and real fields that are read and
 * bound by position. getOperator, getAllOperators and countOperators are lazy queries that listen
 * on the operators table, and every write runs through the driver and then emits "operators" so
 * they re-run. The writes differ in reach: insertOperator replaces a whole row,
 * insertOperatorIfAbsent only adds a missing one, and each update method changes a single column.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes for the operators table.
 */
public class OperatorsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper arguments are read from the cursor by column positions 0 to 21 in SELECT order: getLong
   * at 9 and 14, getDouble at 15, 16 and 18, and getString everywhere else. Changing the SELECT
   * list means changing these indexes too, and a NULL in any column throws at the !!.
   */
  public fun <T : Any> getOperator(id: String, mapper: (
    id: String,
    name: String,
    title: String,
    description: String,
    gender: String,
    avatarUri: String,
    location: String,
    activity: String,
    emotion: String,
    intimacy: Long,
    privatePrompt: String,
    groupPrompt: String,
    memoryInjection: String,
    userRelation: String,
    lmb: Long,
    attack: Double,
    defense: Double,
    meldPref: String,
    activityLevel: Double,
    voiceName: String,
    voiceSpeed: String,
    voicePitch: String,
  ) -> T): Query<T> = GetOperatorQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getString(17)!!,
      cursor.getDouble(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!
    )
  }

  /**
   * Insertion order, so the preset roster comes first.
   */
  public fun <T : Any> getAllOperators(mapper: (
    id: String,
    name: String,
    title: String,
    description: String,
    gender: String,
    avatarUri: String,
    location: String,
    activity: String,
    emotion: String,
    intimacy: Long,
    privatePrompt: String,
    groupPrompt: String,
    memoryInjection: String,
    userRelation: String,
    lmb: Long,
    attack: Double,
    defense: Double,
    meldPref: String,
    activityLevel: Double,
    voiceName: String,
    voiceSpeed: String,
    voicePitch: String,
  ) -> T): Query<T> = Query(311009575, arrayOf("operators"), driver, "Operators.sq", "getAllOperators", """SELECT operators.id, operators.name, operators.title, operators.description, operators.gender, operators.avatarUri, operators.location, operators.activity, operators.emotion, operators.intimacy, operators.privatePrompt, operators.groupPrompt, operators.memoryInjection, operators.userRelation, operators.lmb, operators.attack, operators.defense, operators.meldPref, operators.activityLevel, operators.voiceName, operators.voiceSpeed, operators.voicePitch FROM operators ORDER BY rowid""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getString(17)!!,
      cursor.getDouble(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!
    )
  }

  /**
   * Counts the rows; because it is built with the operators table, it re-emits whenever any
   * operator write notifies.
   */
  public fun countOperators(): Query<Long> = Query(967235741, arrayOf("operators"), driver, "Operators.sq", "countOperators", """SELECT COUNT(*) FROM operators""") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertOperator(
    id: String,
    name: String,
    title: String,
    description: String,
    gender: String,
    avatarUri: String,
    location: String,
    activity: String,
    emotion: String,
    intimacy: Long,
    privatePrompt: String,
    groupPrompt: String,
    memoryInjection: String,
    userRelation: String,
    lmb: Long,
    attack: Double,
    defense: Double,
    meldPref: String,
    activityLevel: Double,
    voiceName: String,
    voiceSpeed: String,
    voicePitch: String,
  ) {
    // A row with the same id is replaced whole.
    driver.execute(-1664097510, """
        |INSERT OR REPLACE INTO operators(id, name, title, description, gender, avatarUri, location, activity, emotion, intimacy, privatePrompt, groupPrompt, memoryInjection, userRelation, lmb, attack, defense, meldPref, activityLevel, voiceName, voiceSpeed, voicePitch)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 22) {
          // Positions 0 to 21 match the column list of the INSERT, and the 22 passed above is the
          // parameter count. Under INSERT OR REPLACE, SQLite deletes the old row and inserts a new
          // one, so a replaced operator gets a new rowid and moves to the end of getAllOperators.
          bindString(0, id)
          bindString(1, name)
          bindString(2, title)
          bindString(3, description)
          bindString(4, gender)
          bindString(5, avatarUri)
          bindString(6, location)
          bindString(7, activity)
          bindString(8, emotion)
          bindLong(9, intimacy)
          bindString(10, privatePrompt)
          bindString(11, groupPrompt)
          bindString(12, memoryInjection)
          bindString(13, userRelation)
          bindLong(14, lmb)
          bindDouble(15, attack)
          bindDouble(16, defense)
          bindString(17, meldPref)
          bindDouble(18, activityLevel)
          bindString(19, voiceName)
          bindString(20, voiceSpeed)
          bindString(21, voicePitch)
        }
    // Notification comes after execute returns, so if the statement throws, no listener is told.
    notifyQueries(-1664097510) { emit ->
      emit("operators")
    }
  }

  public fun insertOperatorIfAbsent(
    id: String,
    name: String,
    avatarUri: String,
  ) {
    // An existing id keeps its row; every other column takes its table default.
    driver.execute(1118265328, """INSERT OR IGNORE INTO operators(id, name, avatarUri) VALUES (?, ?, ?)""", 3) {
          // Calling this twice with different names keeps the first name, because the second
          // insert is ignored; use updateOperatorName to change it.
          bindString(0, id)
          bindString(1, name)
          bindString(2, avatarUri)
        }
    notifyQueries(1118265328) { emit ->
      emit("operators")
    }
  }

  /**
   * Parameter order is (name, id), matching the placeholders. relationships rows keep their own
   * copy of the name in relatedOperatorName, which RelationshipsQueries.updateRelatedOperatorName
   * changes.
   */
  public fun updateOperatorName(name: String, id: String) {
    driver.execute(553161429, """UPDATE operators SET name = ? WHERE id = ?""", 2) {
          bindString(0, name)
          bindString(1, id)
        }
    notifyQueries(553161429) { emit ->
      emit("operators")
    }
  }

  /**
   * An unknown id updates no row and raises no error, and listeners are still notified.
   */
  public fun updateOperatorAvatar(avatarUri: String, id: String) {
    driver.execute(-1340936413, """UPDATE operators SET avatarUri = ? WHERE id = ?""", 2) {
          bindString(0, avatarUri)
          bindString(1, id)
        }
    notifyQueries(-1340936413) { emit ->
      emit("operators")
    }
  }

  /**
   * Only the operators row is deleted and only operators listeners are told; relationships naming
   * this id can be removed with RelationshipsQueries.deleteRelationshipsOfOperator.
   */
  public fun deleteOperator(id: String) {
    driver.execute(-745237492, """DELETE FROM operators WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-745237492) { emit ->
      emit("operators")
    }
  }

  /**
   * Holds the id so that each execute binds the same value; the SQL runs only when the query is
   * executed, and again on each operators notification.
   */
  private inner class GetOperatorQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener covers the whole table, so a write to any operator re-runs a getOperator bound
     * to a different id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operators", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operators", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1512674973, """SELECT operators.id, operators.name, operators.title, operators.description, operators.gender, operators.avatarUri, operators.location, operators.activity, operators.emotion, operators.intimacy, operators.privatePrompt, operators.groupPrompt, operators.memoryInjection, operators.userRelation, operators.lmb, operators.attack, operators.defense, operators.meldPref, operators.activityLevel, operators.voiceName, operators.voiceSpeed, operators.voicePitch FROM operators WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Operators.sq:getOperator"
  }
}
