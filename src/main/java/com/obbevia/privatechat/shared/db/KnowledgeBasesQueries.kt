/*
 * Gives typed Kotlin access, through SQLDelight, to three SQLite tables: knowledge_bases, their
 * ordered knowledge_base_chunks, and operator_knowledge_bases rows that link an operator to a
 * knowledge base with an enabled value and a sort order. Read methods return Query objects that
 * run their SQL only when executed, pass each row through a mapper lambda, and register listeners
 * on the tables they read. The overload without a mapper builds the matching row class. Write
 * methods run one statement through the driver and then call notifyQueries with the table they
 * changed, which re-runs every observed Query registered on that table. Because the class extends
 * TransacterImpl, callers can group several writes in a transaction, and listeners are then told
 * after the commit.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds only the driver passed in, and all state lives in the database. Parameterised reads use
 * the private inner query classes at the end of the class, which keep the bound value so a re-run
 * after a notification binds the same key again.
 */
public class KnowledgeBasesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a NULL in any column makes this lambda throw
   * NullPointerException. Cursor indexes 0 to 10 follow the SELECT list, so adding or reordering
   * columns means changing both. Rows with updatedAt 200 come before rows with 100; two rows at
   * 200 named "beta" and "Alpha" list Alpha first, because NOCASE ignores ASCII case.
   */
  public fun <T : Any> getAllKnowledgeBases(mapper: (
    id: String,
    name: String,
    rawContent: String,
    sourceFileName: String,
    sourceFormat: String,
    sourceType: String,
    chunkingMode: String,
    indexStatus: String,
    indexedEmbeddingSignature: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(1509271727, arrayOf("knowledge_bases"), driver, "KnowledgeBases.sq",
      "getAllKnowledgeBases", """
  |SELECT knowledge_bases.id, knowledge_bases.name, knowledge_bases.rawContent, knowledge_bases.sourceFileName, knowledge_bases.sourceFormat, knowledge_bases.sourceType, knowledge_bases.chunkingMode, knowledge_bases.indexStatus, knowledge_bases.indexedEmbeddingSignature, knowledge_bases.createdAt, knowledge_bases.updatedAt FROM knowledge_bases ORDER BY updatedAt DESC, name COLLATE NOCASE ASC
  """.trimMargin()) { cursor ->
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
      cursor.getLong(10)!!
    )
  }

  /**
   * Maps each row straight into Knowledge_bases, passing the arguments in the same order as the
   * mapper parameters.
   */
  public fun getAllKnowledgeBases(): Query<Knowledge_bases> = getAllKnowledgeBases { id, name, rawContent, sourceFileName, sourceFormat, sourceType, chunkingMode, indexStatus, indexedEmbeddingSignature, createdAt, updatedAt ->
    Knowledge_bases(
      id,
      name,
      rawContent,
      sourceFileName,
      sourceFormat,
      sourceType,
      chunkingMode,
      indexStatus,
      indexedEmbeddingSignature,
      createdAt,
      updatedAt
    )
  }

  /**
   * Yields the rows whose id equals the argument, or no row when none matches. The query stays
   * registered on the whole knowledge_bases table, so a write to any knowledge base re-runs it,
   * not only a write to this id.
   */
  public fun <T : Any> getKnowledgeBase(id: String, mapper: (
    id: String,
    name: String,
    rawContent: String,
    sourceFileName: String,
    sourceFormat: String,
    sourceType: String,
    chunkingMode: String,
    indexStatus: String,
    indexedEmbeddingSignature: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = GetKnowledgeBaseQuery(id) { cursor ->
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
      cursor.getLong(10)!!
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow this method's id argument.
   */
  public fun getKnowledgeBase(id: String): Query<Knowledge_bases> = getKnowledgeBase(id) { id_, name, rawContent, sourceFileName, sourceFormat, sourceType, chunkingMode, indexStatus, indexedEmbeddingSignature, createdAt, updatedAt ->
    Knowledge_bases(
      id_,
      name,
      rawContent,
      sourceFileName,
      sourceFormat,
      sourceType,
      chunkingMode,
      indexStatus,
      indexedEmbeddingSignature,
      createdAt,
      updatedAt
    )
  }

  /**
   * COUNT(*) always yields exactly one row, with 0 for an empty table, so the !! on column 0 never
   * meets NULL here.
   */
  public fun getKnowledgeBaseCount(): Query<Long> = Query(-1191445418, arrayOf("knowledge_bases"),
      driver, "KnowledgeBases.sq", "getKnowledgeBaseCount", "SELECT COUNT(*) FROM knowledge_bases") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns chunk rows of one knowledge base in ascending ordinal order. Columns 2, 6, 7, 9 and 10
   * are read as Long and the rest as String, matching the mapper's parameter types.
   */
  public fun <T : Any> getChunksByKnowledgeBase(knowledgeBaseId: String, mapper: (
    id: String,
    knowledgeBaseId: String,
    ordinal: Long,
    sourceHeading: String,
    content: String,
    userKeywords: String,
    enabled: Long,
    indexedAt: Long,
    indexError: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = GetChunksByKnowledgeBaseQuery(knowledgeBaseId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Maps to Knowledge_base_chunks; the name knowledgeBaseId_ keeps the lambda from shadowing the
   * method parameter.
   */
  public fun getChunksByKnowledgeBase(knowledgeBaseId: String): Query<Knowledge_base_chunks> =
      getChunksByKnowledgeBase(knowledgeBaseId) { id, knowledgeBaseId_, ordinal, sourceHeading, content, userKeywords, enabled, indexedAt, indexError, createdAt, updatedAt ->
    Knowledge_base_chunks(
      id,
      knowledgeBaseId_,
      ordinal,
      sourceHeading,
      content,
      userKeywords,
      enabled,
      indexedAt,
      indexError,
      createdAt,
      updatedAt
    )
  }

  /**
   * Sorts by knowledgeBaseId, then ordinal, so each knowledge base's chunks sit together and in
   * order, for example (a,1), (a,2), (b,1).
   */
  public fun <T : Any> getAllKnowledgeBaseChunks(mapper: (
    id: String,
    knowledgeBaseId: String,
    ordinal: Long,
    sourceHeading: String,
    content: String,
    userKeywords: String,
    enabled: Long,
    indexedAt: Long,
    indexError: String,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(603665674, arrayOf("knowledge_base_chunks"), driver, "KnowledgeBases.sq",
      "getAllKnowledgeBaseChunks", """
  |SELECT knowledge_base_chunks.id, knowledge_base_chunks.knowledgeBaseId, knowledge_base_chunks.ordinal, knowledge_base_chunks.sourceHeading, knowledge_base_chunks.content, knowledge_base_chunks.userKeywords, knowledge_base_chunks.enabled, knowledge_base_chunks.indexedAt, knowledge_base_chunks.indexError, knowledge_base_chunks.createdAt, knowledge_base_chunks.updatedAt FROM knowledge_base_chunks ORDER BY knowledgeBaseId ASC, ordinal ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Same rows and order as the mapper overload, built into Knowledge_base_chunks.
   */
  public fun getAllKnowledgeBaseChunks(): Query<Knowledge_base_chunks> =
      getAllKnowledgeBaseChunks { id, knowledgeBaseId, ordinal, sourceHeading, content, userKeywords, enabled, indexedAt, indexError, createdAt, updatedAt ->
    Knowledge_base_chunks(
      id,
      knowledgeBaseId,
      ordinal,
      sourceHeading,
      content,
      userKeywords,
      enabled,
      indexedAt,
      indexError,
      createdAt,
      updatedAt
    )
  }

  /**
   * Counts the chunks of one knowledge base; an unknown id gives one row holding 0, not an empty
   * result.
   */
  public fun getChunkCountByKnowledgeBase(knowledgeBaseId: String): Query<Long> =
      GetChunkCountByKnowledgeBaseQuery(knowledgeBaseId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Yields one more than the highest ordinal the knowledge base already uses, or 1 when it has no
   * chunks. Ordinals 1, 2 and 5 give 6, and no chunks gives COALESCE(NULL, 0) + 1 = 1, so gaps
   * left by deleteChunk are not reused.
   */
  public fun getNextChunkOrdinal(knowledgeBaseId: String): Query<Long> = GetNextChunkOrdinalQuery(knowledgeBaseId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Joins each of the operator's assignments with its knowledge base and appends the assignment's
   * enabled and sortOrder as columns 11 and 12. The inner join drops any assignment whose
   * knowledgeBaseId has no row in knowledge_bases.
   */
  public fun <T : Any> getKnowledgeBasesByOperator(operatorId: String, mapper: (
    id: String,
    name: String,
    rawContent: String,
    sourceFileName: String,
    sourceFormat: String,
    sourceType: String,
    chunkingMode: String,
    indexStatus: String,
    indexedEmbeddingSignature: String,
    createdAt: Long,
    updatedAt: Long,
    assignmentEnabled: Long,
    assignmentSortOrder: Long,
  ) -> T): Query<T> = GetKnowledgeBasesByOperatorQuery(operatorId) { cursor ->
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
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Maps to GetKnowledgeBasesByOperator, the row type of this joined result, which carries the two
   * assignment columns that Knowledge_bases lacks.
   */
  public fun getKnowledgeBasesByOperator(operatorId: String): Query<GetKnowledgeBasesByOperator>
      = getKnowledgeBasesByOperator(operatorId) { id, name, rawContent, sourceFileName, sourceFormat, sourceType, chunkingMode, indexStatus, indexedEmbeddingSignature, createdAt, updatedAt, assignmentEnabled, assignmentSortOrder ->
    GetKnowledgeBasesByOperator(
      id,
      name,
      rawContent,
      sourceFileName,
      sourceFormat,
      sourceType,
      chunkingMode,
      indexStatus,
      indexedEmbeddingSignature,
      createdAt,
      updatedAt,
      assignmentEnabled,
      assignmentSortOrder
    )
  }

  /**
   * Reads the operator's assignment rows by sortOrder, with knowledgeBaseId as the tie-breaker, so
   * equal sort orders still come back in a fixed order.
   */
  public fun <T : Any> getKnowledgeBaseAssignmentsByOperator(operatorId: String, mapper: (
    operatorId: String,
    knowledgeBaseId: String,
    enabled: Long,
    sortOrder: Long,
  ) -> T): Query<T> = GetKnowledgeBaseAssignmentsByOperatorQuery(operatorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Maps to Operator_knowledge_bases; operatorId_ avoids shadowing the method parameter.
   */
  public fun getKnowledgeBaseAssignmentsByOperator(operatorId: String):
      Query<Operator_knowledge_bases> = getKnowledgeBaseAssignmentsByOperator(operatorId) { operatorId_, knowledgeBaseId, enabled, sortOrder ->
    Operator_knowledge_bases(
      operatorId_,
      knowledgeBaseId,
      enabled,
      sortOrder
    )
  }

  /**
   * Same columns as the by-operator read, but filtered on knowledgeBaseId and tie-broken by
   * operatorId after sortOrder.
   */
  public fun <T : Any> getKnowledgeBaseAssignmentsByKnowledgeBase(knowledgeBaseId: String,
      mapper: (
    operatorId: String,
    knowledgeBaseId: String,
    enabled: Long,
    sortOrder: Long,
  ) -> T): Query<T> = GetKnowledgeBaseAssignmentsByKnowledgeBaseQuery(knowledgeBaseId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Maps to Operator_knowledge_bases; knowledgeBaseId_ avoids shadowing the method parameter.
   */
  public fun getKnowledgeBaseAssignmentsByKnowledgeBase(knowledgeBaseId: String):
      Query<Operator_knowledge_bases> = getKnowledgeBaseAssignmentsByKnowledgeBase(knowledgeBaseId) { operatorId, knowledgeBaseId_, enabled, sortOrder ->
    Operator_knowledge_bases(
      operatorId,
      knowledgeBaseId_,
      enabled,
      sortOrder
    )
  }

  /**
   * Reads every assignment grouped by operator; within one operator, rows follow sortOrder, then
   * knowledgeBaseId.
   */
  public fun <T : Any> getAllKnowledgeBaseAssignments(mapper: (
    operatorId: String,
    knowledgeBaseId: String,
    enabled: Long,
    sortOrder: Long,
  ) -> T): Query<T> = Query(-229865374, arrayOf("operator_knowledge_bases"), driver,
      "KnowledgeBases.sq", "getAllKnowledgeBaseAssignments", """
  |SELECT operator_knowledge_bases.operatorId, operator_knowledge_bases.knowledgeBaseId, operator_knowledge_bases.enabled, operator_knowledge_bases.sortOrder FROM operator_knowledge_bases ORDER BY operatorId ASC, sortOrder ASC, knowledgeBaseId ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Same rows and order as the mapper overload, built into Operator_knowledge_bases.
   */
  public fun getAllKnowledgeBaseAssignments(): Query<Operator_knowledge_bases> =
      getAllKnowledgeBaseAssignments { operatorId, knowledgeBaseId, enabled, sortOrder ->
    Operator_knowledge_bases(
      operatorId,
      knowledgeBaseId,
      enabled,
      sortOrder
    )
  }

  /**
   * Counts every assignment row for the knowledge base, whatever its enabled value, so 0 means no
   * operator row refers to it.
   */
  public fun getKnowledgeBaseAssignmentCount(knowledgeBaseId: String): Query<Long> =
      GetKnowledgeBaseAssignmentCountQuery(knowledgeBaseId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts on a uniqueness constraint is deleted and this
   * one inserted in its place. So createdAt is overwritten with the value passed in rather than
   * kept from the old row.
   */
  public fun insertKnowledgeBase(
    id: String,
    name: String,
    rawContent: String,
    sourceFileName: String,
    sourceFormat: String,
    sourceType: String,
    chunkingMode: String,
    indexStatus: String,
    indexedEmbeddingSignature: String,
    createdAt: Long,
    updatedAt: Long,
  ) {
    // The 11 after the SQL is the number of bound parameters and must equal the count of question
    // marks. Bind indexes are zero-based and follow the column list.
    driver.execute(-684181834, """
        |INSERT OR REPLACE INTO knowledge_bases(id, name, rawContent, sourceFileName, sourceFormat, sourceType, chunkingMode, indexStatus, indexedEmbeddingSignature, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, rawContent)
          bindString(3, sourceFileName)
          bindString(4, sourceFormat)
          bindString(5, sourceType)
          bindString(6, chunkingMode)
          bindString(7, indexStatus)
          bindString(8, indexedEmbeddingSignature)
          bindLong(9, createdAt)
          bindLong(10, updatedAt)
        }
    // Tells knowledge_bases listeners to re-run, which covers observed getAllKnowledgeBases,
    // getKnowledgeBase, getKnowledgeBaseCount and getKnowledgeBasesByOperator queries.
    notifyQueries(-684181834) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Parameters follow the order of the placeholders, with the WHERE id last, and createdAt keeps
   * its stored value.
   */
  public fun updateKnowledgeBaseContent(
    name: String,
    rawContent: String,
    sourceFileName: String,
    sourceFormat: String,
    sourceType: String,
    chunkingMode: String,
    indexStatus: String,
    indexedEmbeddingSignature: String,
    updatedAt: Long,
    id: String,
  ) {
    // An id with no row changes nothing and raises no error, yet the notification below still
    // fires.
    driver.execute(-1861448973, """
        |UPDATE knowledge_bases
        |SET name = ?, rawContent = ?, sourceFileName = ?, sourceFormat = ?, sourceType = ?, chunkingMode = ?, indexStatus = ?, indexedEmbeddingSignature = ?, updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          bindString(0, name)
          bindString(1, rawContent)
          bindString(2, sourceFileName)
          bindString(3, sourceFormat)
          bindString(4, sourceType)
          bindString(5, chunkingMode)
          bindString(6, indexStatus)
          bindString(7, indexedEmbeddingSignature)
          bindLong(8, updatedAt)
          bindString(9, id)
        }
    notifyQueries(-1861448973) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Writes only the indexing state and updatedAt of one knowledge base, leaving its content and
   * chunks as they are.
   */
  public fun updateKnowledgeBaseIndexStatus(
    indexStatus: String,
    indexedEmbeddingSignature: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(947783902, """
        |UPDATE knowledge_bases SET indexStatus = ?, indexedEmbeddingSignature = ?, updatedAt = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, indexStatus)
          bindString(1, indexedEmbeddingSignature)
          bindLong(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(947783902) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Resets every knowledge base that is not already pending with an empty signature. The WHERE
   * clause skips rows already in that state, so their updatedAt is kept. With row A whose status
   * differs from pending and row B already pending with an empty signature, only A is rewritten
   * and gets the new updatedAt.
   */
  public fun markKnowledgeBasesPendingReindex(updatedAt: Long) {
    driver.execute(369669337, """
        |UPDATE knowledge_bases
        |SET indexStatus = 'pending', indexedEmbeddingSignature = '', updatedAt = ?
        |WHERE indexStatus != 'pending' OR indexedEmbeddingSignature != ''
        """.trimMargin(), 1) {
          bindLong(0, updatedAt)
        }
    notifyQueries(369669337) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Changes only name and updatedAt, so the index status and signature stay as stored.
   */
  public fun renameKnowledgeBase(
    name: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(305398353, "UPDATE knowledge_bases SET name = ?, updatedAt = ? WHERE id = ?", 3) {
          bindString(0, name)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(305398353) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Deletes the knowledge base row and notifies only knowledge_bases listeners, so observed chunk
   * and assignment queries are not re-run by this call. Those rows are removed by knowledgeBaseId
   * through deleteChunksByKnowledgeBase and deleteKnowledgeBaseAssignmentsByKnowledgeBase.
   */
  public fun deleteKnowledgeBase(id: String) {
    driver.execute(752241924, "DELETE FROM knowledge_bases WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(752241924) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Stores the ordinal exactly as given; getNextChunkOrdinal supplies the next unused value for a
   * knowledge base. INSERT OR REPLACE replaces a conflicting row, including its createdAt.
   */
  public fun insertKnowledgeBaseChunk(
    id: String,
    knowledgeBaseId: String,
    ordinal: Long,
    sourceHeading: String,
    content: String,
    userKeywords: String,
    enabled: Long,
    indexedAt: Long,
    indexError: String,
    createdAt: Long,
    updatedAt: Long,
  ) {
    driver.execute(1273806167, """
        |INSERT OR REPLACE INTO knowledge_base_chunks(id, knowledgeBaseId, ordinal, sourceHeading, content, userKeywords, enabled, indexedAt, indexError, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, knowledgeBaseId)
          bindLong(2, ordinal)
          bindString(3, sourceHeading)
          bindString(4, content)
          bindString(5, userKeywords)
          bindLong(6, enabled)
          bindLong(7, indexedAt)
          bindString(8, indexError)
          bindLong(9, createdAt)
          bindLong(10, updatedAt)
        }
    // Re-runs observed getChunksByKnowledgeBase, getAllKnowledgeBaseChunks,
    // getChunkCountByKnowledgeBase and getNextChunkOrdinal queries, all of which listen on
    // knowledge_base_chunks.
    notifyQueries(1273806167) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Records one chunk's indexing result without touching its content, keywords or enabled value.
   */
  public fun updateKnowledgeBaseChunkIndex(
    indexedAt: Long,
    indexError: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(380891563, """
        |UPDATE knowledge_base_chunks SET indexedAt = ?, indexError = ?, updatedAt = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindLong(0, indexedAt)
          bindString(1, indexError)
          bindLong(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(380891563) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Changes only enabled and updatedAt; the chunk's index state is left as it is.
   */
  public fun updateKnowledgeBaseChunkEnabled(
    enabled: Long,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(1706656218, "UPDATE knowledge_base_chunks SET enabled = ?, updatedAt = ? WHERE id = ?", 3) {
          bindLong(0, enabled)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(1706656218) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Replacing the content also sets indexedAt to 0 and indexError to empty, the same reset that
   * clearKnowledgeBaseChunkIndexes writes. The stored index state then no longer refers to the old
   * text.
   */
  public fun updateKnowledgeBaseChunkContent(
    content: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(-27186414, """
        |UPDATE knowledge_base_chunks SET content = ?, indexedAt = 0, indexError = '', updatedAt = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, content)
          bindLong(1, updatedAt)
          bindString(2, id)
        }
    notifyQueries(-27186414) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Updates heading, content and keywords together and resets index state as
   * updateKnowledgeBaseChunkContent does; ordinal, enabled and createdAt stay as stored.
   */
  public fun updateKnowledgeBaseChunk(
    sourceHeading: String,
    content: String,
    userKeywords: String,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(1584451431, """
        |UPDATE knowledge_base_chunks SET sourceHeading = ?, content = ?, userKeywords = ?, indexedAt = 0, indexError = '', updatedAt = ? WHERE id = ?
        """.trimMargin(), 5) {
          bindString(0, sourceHeading)
          bindString(1, content)
          bindString(2, userKeywords)
          bindLong(3, updatedAt)
          bindString(4, id)
        }
    notifyQueries(1584451431) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Resets the index state of every chunk of one knowledge base in a single statement, all with
   * the same updatedAt. A knowledge base with no chunks changes no rows, but the notification
   * still fires.
   */
  public fun clearKnowledgeBaseChunkIndexes(updatedAt: Long, knowledgeBaseId: String) {
    driver.execute(984280469, """
        |UPDATE knowledge_base_chunks SET indexedAt = 0, indexError = '', updatedAt = ? WHERE knowledgeBaseId = ?
        """.trimMargin(), 2) {
          bindLong(0, updatedAt)
          bindString(1, knowledgeBaseId)
        }
    notifyQueries(984280469) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Removes every chunk of one knowledge base; afterwards getNextChunkOrdinal for that id yields 1
   * again.
   */
  public fun deleteChunksByKnowledgeBase(knowledgeBaseId: String) {
    driver.execute(1666325607, "DELETE FROM knowledge_base_chunks WHERE knowledgeBaseId = ?", 1) {
          bindString(0, knowledgeBaseId)
        }
    notifyQueries(1666325607) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Deletes one chunk by id and leaves a gap in the ordinals: deleting ordinal 2 of 1, 2, 3 leaves
   * 1 and 3, with no renumbering.
   */
  public fun deleteChunk(id: String) {
    driver.execute(-977903614, "DELETE FROM knowledge_base_chunks WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-977903614) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * If a uniqueness constraint covers these columns, INSERT OR REPLACE turns a repeated assignment
   * into an overwrite of enabled and sortOrder rather than a failure.
   */
  public fun insertKnowledgeBaseAssignment(
    operatorId: String,
    knowledgeBaseId: String,
    enabled: Long,
    sortOrder: Long,
  ) {
    driver.execute(-41865693, """
        |INSERT OR REPLACE INTO operator_knowledge_bases(operatorId, knowledgeBaseId, enabled, sortOrder)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, operatorId)
          bindString(1, knowledgeBaseId)
          bindLong(2, enabled)
          bindLong(3, sortOrder)
        }
    notifyQueries(-41865693) { emit ->
      emit("operator_knowledge_bases")
    }
  }

  /**
   * Inside a transaction, the notification from this delete is held until commit, so a delete
   * followed by re-inserts reaches observers once, with the final set.
   */
  public fun deleteKnowledgeBaseAssignmentsByOperator(operatorId: String) {
    driver.execute(2094182237, "DELETE FROM operator_knowledge_bases WHERE operatorId = ?", 1) {
          bindString(0, operatorId)
        }
    notifyQueries(2094182237) { emit ->
      emit("operator_knowledge_bases")
    }
  }

  /**
   * Removes every operator's assignment to one knowledge base and notifies only
   * operator_knowledge_bases listeners.
   */
  public fun deleteKnowledgeBaseAssignmentsByKnowledgeBase(knowledgeBaseId: String) {
    driver.execute(-1209517738, "DELETE FROM operator_knowledge_bases WHERE knowledgeBaseId = ?", 1)
        {
          bindString(0, knowledgeBaseId)
        }
    notifyQueries(-1209517738) { emit ->
      emit("operator_knowledge_bases")
    }
  }

  /**
   * Runs the same INSERT OR REPLACE as insertKnowledgeBaseAssignment under its own statement
   * identifier. Both notify operator_knowledge_bases, so either write re-runs the same observers.
   */
  public fun insertKnowledgeBaseAssignmentsForBook(
    operatorId: String,
    knowledgeBaseId: String,
    enabled: Long,
    sortOrder: Long,
  ) {
    driver.execute(1656343170, """
        |INSERT OR REPLACE INTO operator_knowledge_bases(operatorId, knowledgeBaseId, enabled, sortOrder)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, operatorId)
          bindString(1, knowledgeBaseId)
          bindLong(2, enabled)
          bindLong(3, sortOrder)
        }
    notifyQueries(1656343170) { emit ->
      emit("operator_knowledge_bases")
    }
  }

  /**
   * Takes no parameters, so the count is 0 and no binder block is passed.
   */
  public fun deleteAllKnowledgeBaseAssignments() {
    driver.execute(-2127399443, "DELETE FROM operator_knowledge_bases", 0)
    notifyQueries(-2127399443) { emit ->
      emit("operator_knowledge_bases")
    }
  }

  /**
   * Clears every chunk of every knowledge base and notifies only knowledge_base_chunks listeners.
   */
  public fun deleteAllKnowledgeBaseChunks() {
    driver.execute(278117535, "DELETE FROM knowledge_base_chunks", 0)
    notifyQueries(278117535) { emit ->
      emit("knowledge_base_chunks")
    }
  }

  /**
   * Emptying all three tables takes three calls, one per table, and each call notifies only its
   * own table.
   */
  public fun deleteAllKnowledgeBases() {
    driver.execute(833746938, "DELETE FROM knowledge_bases", 0)
    notifyQueries(833746938) { emit ->
      emit("knowledge_bases")
    }
  }

  /**
   * Keeps id as a property so every execution, including re-runs after a knowledge_bases
   * notification, binds the same value.
   */
  private inner class GetKnowledgeBaseQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers only on knowledge_bases, so writes to the other two tables never re-run this
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knowledge_bases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knowledge_bases", listener = listener)
    }

    /**
     * Hands the cursor-level mapper to executeQuery with one bound parameter; the SQL is the same
     * SELECT as getAllKnowledgeBases, filtered by id and unsorted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1383030727, """
    |SELECT knowledge_bases.id, knowledge_bases.name, knowledge_bases.rawContent, knowledge_bases.sourceFileName, knowledge_bases.sourceFormat, knowledge_bases.sourceType, knowledge_bases.chunkingMode, knowledge_bases.indexStatus, knowledge_bases.indexedEmbeddingSignature, knowledge_bases.createdAt, knowledge_bases.updatedAt FROM knowledge_bases WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the file name and label, which is what a log line or debugger shows for this query.
     */
    override fun toString(): String = "KnowledgeBases.sq:getKnowledgeBase"
  }

  /**
   * Keeps knowledgeBaseId so re-runs after a knowledge_base_chunks notification filter on the same
   * knowledge base.
   */
  private inner class GetChunksByKnowledgeBaseQuery<out T : Any>(
    public val knowledgeBaseId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any chunk write re-runs this query, even one to another knowledge base's chunks.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knowledge_base_chunks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knowledge_base_chunks", listener = listener)
    }

    /**
     * The ORDER BY ordinal here gives the ascending order described on getChunksByKnowledgeBase.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1815374492, """
    |SELECT knowledge_base_chunks.id, knowledge_base_chunks.knowledgeBaseId, knowledge_base_chunks.ordinal, knowledge_base_chunks.sourceHeading, knowledge_base_chunks.content, knowledge_base_chunks.userKeywords, knowledge_base_chunks.enabled, knowledge_base_chunks.indexedAt, knowledge_base_chunks.indexError, knowledge_base_chunks.createdAt, knowledge_base_chunks.updatedAt FROM knowledge_base_chunks WHERE knowledgeBaseId = ? ORDER BY ordinal ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, knowledgeBaseId)
    }

    override fun toString(): String = "KnowledgeBases.sq:getChunksByKnowledgeBase"
  }

  /**
   * Keeps knowledgeBaseId so the count is recomputed for the same knowledge base after each
   * chunk-table notification.
   */
  private inner class GetChunkCountByKnowledgeBaseQuery<out T : Any>(
    public val knowledgeBaseId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knowledge_base_chunks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knowledge_base_chunks", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-59928800, """
    |SELECT COUNT(*) FROM knowledge_base_chunks WHERE knowledgeBaseId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, knowledgeBaseId)
    }

    override fun toString(): String = "KnowledgeBases.sq:getChunkCountByKnowledgeBase"
  }

  /**
   * Keeps knowledgeBaseId; the query re-runs on chunk writes, so an observed next ordinal follows
   * inserts and deletes.
   */
  private inner class GetNextChunkOrdinalQuery<out T : Any>(
    public val knowledgeBaseId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knowledge_base_chunks", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knowledge_base_chunks", listener = listener)
    }

    /**
     * COALESCE turns the NULL that MAX returns over zero rows into 0 before adding 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1750344243, """
    |SELECT COALESCE(MAX(ordinal), 0) + 1 FROM knowledge_base_chunks WHERE knowledgeBaseId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, knowledgeBaseId)
    }

    override fun toString(): String = "KnowledgeBases.sq:getNextChunkOrdinal"
  }

  /**
   * Keeps operatorId and depends on two tables, since a knowledge base rename changes the name
   * column and an assignment change alters membership or order.
   */
  private inner class GetKnowledgeBasesByOperatorQuery<out T : Any>(
    public val operatorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables in one call; a write to either table re-runs this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("knowledge_bases", "operator_knowledge_bases", listener = listener)
    }

    /**
     * Must name the same two tables as addListener so the listener is fully removed.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("knowledge_bases", "operator_knowledge_bases", listener = listener)
    }

    /**
     * Orders by the assignment's sortOrder, then knowledge base name ignoring ASCII case:
     * sortOrder 0 "beta" and 0 "Alpha", then 1 "apple", come out Alpha, beta, apple.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-832459499, """
    |SELECT kb.id, kb.name, kb.rawContent, kb.sourceFileName, kb.sourceFormat, kb.sourceType, kb.chunkingMode, kb.indexStatus, kb.indexedEmbeddingSignature, kb.createdAt, kb.updatedAt, okb.enabled AS assignmentEnabled, okb.sortOrder AS assignmentSortOrder
    |FROM knowledge_bases kb
    |INNER JOIN operator_knowledge_bases okb ON okb.knowledgeBaseId = kb.id
    |WHERE okb.operatorId = ?
    |ORDER BY okb.sortOrder ASC, kb.name COLLATE NOCASE ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, operatorId)
    }

    override fun toString(): String = "KnowledgeBases.sq:getKnowledgeBasesByOperator"
  }

  /**
   * Keeps operatorId and listens only on operator_knowledge_bases; renaming a knowledge base does
   * not re-run it.
   */
  private inner class GetKnowledgeBaseAssignmentsByOperatorQuery<out T : Any>(
    public val operatorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operator_knowledge_bases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operator_knowledge_bases", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-913711288, """
    |SELECT operator_knowledge_bases.operatorId, operator_knowledge_bases.knowledgeBaseId, operator_knowledge_bases.enabled, operator_knowledge_bases.sortOrder FROM operator_knowledge_bases WHERE operatorId = ? ORDER BY sortOrder ASC, knowledgeBaseId ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, operatorId)
    }

    override fun toString(): String =
        "KnowledgeBases.sq:getKnowledgeBaseAssignmentsByOperator"
  }

  /**
   * Keeps knowledgeBaseId and listens only on operator_knowledge_bases, like the by-operator
   * assignment query.
   */
  private inner class GetKnowledgeBaseAssignmentsByKnowledgeBaseQuery<out T : Any>(
    public val knowledgeBaseId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operator_knowledge_bases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operator_knowledge_bases", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1973861301, """
    |SELECT operator_knowledge_bases.operatorId, operator_knowledge_bases.knowledgeBaseId, operator_knowledge_bases.enabled, operator_knowledge_bases.sortOrder FROM operator_knowledge_bases WHERE knowledgeBaseId = ? ORDER BY sortOrder ASC, operatorId ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, knowledgeBaseId)
    }

    override fun toString(): String =
        "KnowledgeBases.sq:getKnowledgeBaseAssignmentsByKnowledgeBase"
  }

  /**
   * Keeps knowledgeBaseId; the count re-runs on any assignment write, including writes for other
   * knowledge bases.
   */
  private inner class GetKnowledgeBaseAssignmentCountQuery<out T : Any>(
    public val knowledgeBaseId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("operator_knowledge_bases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("operator_knowledge_bases", listener = listener)
    }

    /**
     * COUNT(*) returns one row even when no assignment matches, so the !! in
     * getKnowledgeBaseAssignmentCount always has a value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-101281591, """
    |SELECT COUNT(*) FROM operator_knowledge_bases WHERE knowledgeBaseId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, knowledgeBaseId)
    }

    override fun toString(): String = "KnowledgeBases.sq:getKnowledgeBaseAssignmentCount"
  }
}
