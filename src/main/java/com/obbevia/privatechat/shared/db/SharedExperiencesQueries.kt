/*
 * Reads and writes two SQLite tables through a SqlDriver: shared experiences, found by a
 * sourceKind and sourceRefId pair, and their participants, linked by experienceId. Each write runs
 * one statement and then calls notifyQueries with the table it changed. That reaches the listeners
 * that query objects attached to the same table, so live queries re-run. A new experience's id is
 * read with getLastSharedExperienceId right after insertSharedExperience and is then passed to
 * insertSharedExperienceParticipant. When removing by source, participants must be deleted before
 * their experiences, because that delete finds them through the experiences table.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SharedExperiencesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * SQLite's last_insert_rowid() is kept per connection and is 0 if nothing was inserted there. It
   * matches insertSharedExperience only if it is read before any other insert on that connection,
   * and insertSharedExperienceParticipant also moves it. The query lists no table, so it is never
   * re-notified.
   */
  public fun getLastSharedExperienceId(): ExecutableQuery<Long> =
      Query(-1657652686, driver, "SharedExperiences.sq", "getLastSharedExperienceId",
      """SELECT last_insert_rowid()""") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Hands the nine columns to the mapper in select order. Each getter uses !!, so a NULL in any
   * column throws instead of reaching the mapper.
   */
  public fun <T : Any> getSharedExperienceBySource(
    sourceKind: String,
    sourceRefId: String,
    mapper: (
      id: Long,
      sourceKind: String,
      sourceRefId: String,
      groupId: String,
      content: String,
      importance: Long,
      status: String,
      createdAt: Long,
      expiresAt: Long
    ) -> T,
  ): Query<T> = GetSharedExperienceBySourceQuery(sourceKind, sourceRefId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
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
   * The lambda parameters take a trailing underscore so they do not shadow this function's
   * sourceKind and sourceRefId arguments.
   */
  public fun getSharedExperienceBySource(sourceKind: String, sourceRefId: String):
      Query<Shared_experiences> = getSharedExperienceBySource(sourceKind, sourceRefId) {
      id, sourceKind_, sourceRefId_, groupId, content, importance, status, createdAt, expiresAt ->
    Shared_experiences(
      id,
      sourceKind_,
      sourceRefId_,
      groupId,
      content,
      importance,
      status,
      createdAt,
      expiresAt
    )
  }

  /**
   * Yields one operatorId per participant row of the experience, with no ORDER BY, and an empty
   * list when it has none.
   */
  public fun getSharedExperienceParticipantIds(experienceId: Long): Query<String> =
      GetSharedExperienceParticipantIdsQuery(experienceId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The id tie-break gives a stable order: rows with createdAt 100 and ids 7 and 5 come out as 5,
   * then 7.
   */
  public fun <T : Any> getAllSharedExperiences(mapper: (
    id: Long,
    sourceKind: String,
    sourceRefId: String,
    groupId: String,
    content: String,
    importance: Long,
    status: String,
    createdAt: Long,
    expiresAt: Long
  ) -> T): Query<T> = Query(-180593835, arrayOf("shared_experiences"), driver,
      "SharedExperiences.sq", "getAllSharedExperiences",
      """SELECT shared_experiences.id, shared_experiences.sourceKind, shared_experiences.sourceRefId, shared_experiences.groupId, shared_experiences.content, shared_experiences.importance, shared_experiences.status, shared_experiences.createdAt, shared_experiences.expiresAt FROM shared_experiences ORDER BY createdAt ASC, id ASC""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun getAllSharedExperiences(): Query<Shared_experiences> = getAllSharedExperiences {
      id, sourceKind, sourceRefId, groupId, content, importance, status, createdAt, expiresAt ->
    Shared_experiences(
      id,
      sourceKind,
      sourceRefId,
      groupId,
      content,
      importance,
      status,
      createdAt,
      expiresAt
    )
  }

  /**
   * Returns participants of every experience, grouped by experienceId and then sorted by
   * operatorId within each group.
   */
  public fun <T : Any> getSharedExperienceParticipants(mapper: (
    experienceId: Long,
    operatorId: String,
    role: String
  ) -> T): Query<T> = Query(1984095041, arrayOf("shared_experience_participants"), driver,
      "SharedExperiences.sq", "getSharedExperienceParticipants",
      """SELECT experienceId, operatorId, role FROM shared_experience_participants ORDER BY experienceId ASC, operatorId ASC""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun getSharedExperienceParticipants(): Query<Shared_experience_participants> =
      getSharedExperienceParticipants { experienceId, operatorId, role ->
    Shared_experience_participants(
      experienceId,
      operatorId,
      role
    )
  }

  public fun insertSharedExperience(
    sourceKind: String,
    sourceRefId: String,
    groupId: String,
    content: String,
    importance: Long,
    status: String,
    createdAt: Long,
    expiresAt: Long,
  ) {
    // Bind indices are zero-based and follow the column list; the 8 is the number of placeholders.
    // The id is assigned by SQLite and is not returned here.
    driver.execute(-172622548, """
        |INSERT INTO shared_experiences(sourceKind, sourceRefId, groupId, content, importance, status, createdAt, expiresAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
          bindString(2, groupId)
          bindString(3, content)
          bindLong(4, importance)
          bindString(5, status)
          bindLong(6, createdAt)
          bindLong(7, expiresAt)
        }
    // Emitting the table name makes every query listening on shared_experiences re-run, including
    // getAllSharedExperiences and the by-source query.
    notifyQueries(-172622548) { emit ->
      emit("shared_experiences")
    }
  }

  public fun insertSharedExperienceParticipant(
    experienceId: Long,
    operatorId: String,
    role: String,
  ) {
    // With OR REPLACE, a row that clashes with a uniqueness constraint is deleted and the new one
    // is inserted. Calling this twice for the same participant therefore replaces it rather than
    // failing.
    driver.execute(1263134311, """INSERT OR REPLACE INTO shared_experience_participants(experienceId, operatorId, role) VALUES (?, ?, ?)""", 3) {
          bindLong(0, experienceId)
          bindString(1, operatorId)
          bindString(2, role)
        }
    notifyQueries(1263134311) { emit ->
      emit("shared_experience_participants")
    }
  }

  /**
   * Deletes every matching row whatever its status, unlike getSharedExperienceBySource, which only
   * sees 'active' rows.
   */
  public fun deleteSharedExperiencesBySource(sourceKind: String, sourceRefId: String) {
    driver.execute(-167646585,
        """DELETE FROM shared_experiences WHERE sourceKind = ? AND sourceRefId = ?""", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
    notifyQueries(-167646585) { emit ->
      emit("shared_experiences")
    }
  }

  /**
   * The subquery finds ids in shared_experiences, so this must run before
   * deleteSharedExperiencesBySource. Run after it, the subquery finds nothing and this statement
   * leaves those participants in place.
   */
  public fun deleteSharedExperienceParticipantsBySource(sourceKind: String, sourceRefId: String) {
    driver.execute(-1225075632,
        """DELETE FROM shared_experience_participants WHERE experienceId IN (SELECT id FROM shared_experiences WHERE sourceKind = ? AND sourceRefId = ?)""", 2) {
          bindString(0, sourceKind)
          bindString(1, sourceRefId)
        }
    notifyQueries(-1225075632) { emit ->
      emit("shared_experience_participants")
    }
  }

  /**
   * Removes the operator from every experience at once. The experience rows themselves stay.
   */
  public fun deleteSharedExperienceParticipantsByOperator(operatorId: String) {
    driver.execute(1571445657,
        """DELETE FROM shared_experience_participants WHERE operatorId = ?""", 1) {
          bindString(0, operatorId)
        }
    notifyQueries(1571445657) { emit ->
      emit("shared_experience_participants")
    }
  }

  /**
   * Passes no binder because the statement has no placeholders.
   */
  public fun deleteAllSharedExperienceParticipants() {
    driver.execute(879748833, """DELETE FROM shared_experience_participants""", 0)
    notifyQueries(879748833) { emit ->
      emit("shared_experience_participants")
    }
  }

  public fun deleteAllSharedExperiences() {
    driver.execute(-1626533902, """DELETE FROM shared_experiences""", 0)
    notifyQueries(-1626533902) { emit ->
      emit("shared_experiences")
    }
  }

  /**
   * Declared inner so it can reach the enclosing driver. It stores its arguments so that each
   * execute, including re-runs after a notification, binds the same values.
   */
  private inner class GetSharedExperienceBySourceQuery<out T : Any>(
    public val sourceKind: String,
    public val sourceRefId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("shared_experiences", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("shared_experiences", listener = listener)
    }

    /**
     * Only rows with status 'active' match. The query has no ORDER BY, so when several active rows
     * share a source, which one LIMIT 1 returns is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-268540045, """SELECT shared_experiences.id, shared_experiences.sourceKind, shared_experiences.sourceRefId, shared_experiences.groupId, shared_experiences.content, shared_experiences.importance, shared_experiences.status, shared_experiences.createdAt, shared_experiences.expiresAt FROM shared_experiences WHERE sourceKind = ? AND sourceRefId = ? AND status = 'active' LIMIT 1""", mapper, 2) {
      bindString(0, sourceKind)
      bindString(1, sourceRefId)
    }

    override fun toString(): String = "SharedExperiences.sq:getSharedExperienceBySource"
  }

  private inner class GetSharedExperienceParticipantIdsQuery<out T : Any>(
    public val experienceId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("shared_experience_participants", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("shared_experience_participants", listener = listener)
    }

    /**
     * Listens on shared_experience_participants only, so inserting or deleting experiences does
     * not re-run it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-250182170, """SELECT operatorId FROM shared_experience_participants WHERE experienceId = ?""",
            mapper, 1) {
      bindLong(0, experienceId)
    }

    override fun toString(): String = "SharedExperiences.sq:getSharedExperienceParticipantIds"
  }
}
