package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Diary

/**
 * 干员日记的读写。
 */
class DiaryRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getDiaryById(id: Long): Diary? = io {
        db.diariesQueries.getDiaryById(id) { id_, operatorId, operatorName, content, date, version, createdAt ->
            Diary(id_, operatorId, operatorName, content, date, version.toInt(), createdAt)
        }.executeAsOneOrNull()
    }

    /** 新增一篇日记，id 由库分配。 */
    suspend fun insertDiary(diary: Diary) = io {
        with(diary) { db.diariesQueries.insertDiary(operatorId, operatorName, content, date, version.toLong(), createdAt) }
    }
}
