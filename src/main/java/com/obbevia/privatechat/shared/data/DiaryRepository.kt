/*
 * Reads and inserts operator diary rows, mapping each row into Diary and converting version
 * between the Long column and Int.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Diary

/**
 * 干员日记的读写。
 */
class DiaryRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getDiaryById(id: Long): Diary? = io {
        // The lambda receives columns in the query's order; version narrows from Long to Int.
        db.diariesQueries.getDiaryById(id) { id_, operatorId, operatorName, content, date, version, createdAt ->
            Diary(id_, operatorId, operatorName, content, date, version.toInt(), createdAt)
        }.executeAsOneOrNull()
    }

    /** 全部日记，新的在前。 */
    suspend fun getAllDiaries(): List<Diary> = io {
        db.diariesQueries.getAllDiaries { id, operatorId, operatorName, content, date, version, createdAt ->
            Diary(id, operatorId, operatorName, content, date, version.toInt(), createdAt)
        }.executeAsList()
    }

    /** 新增一篇日记，返回库分配的 id。 */
    suspend fun insertDiary(diary: Diary): Long = io {
        // The insert and the last-id read share a transaction, so the returned id is the row just
        // written.
        db.transactionWithResult {
            with(diary) { db.diariesQueries.insertDiary(operatorId, operatorName, content, date, version.toLong(), createdAt) }
            db.diariesQueries.getLastInsertedDiaryId().executeAsOne()
        }
    }
}
