/*
 * Keeps a single current mahjong save: read it, overwrite it with the latest game JSON and rule
 * type, or delete it.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.MahjongSave

/**
 * 麻将存档的读写。
 */
class MahjongRepository internal constructor(private val db: RhodesDatabase) {
    /** 当前未打完的对局，没有时为 null。 */
    suspend fun getMahjongSave(): MahjongSave? = io { db.mahjongSavesQueries.getCurrentSave(::MahjongSave).executeAsOneOrNull() }

    /** 存下当前对局，替换之前的存档。 */
    suspend fun saveMahjongGame(save: MahjongSave) = io { db.mahjongSavesQueries.saveCurrent(save.saveJson, save.ruleType, save.savedAt) }

    /**
     * Clears the current save, leaving nothing to resume.
     */
    suspend fun deleteMahjongSave() = io { db.mahjongSavesQueries.deleteCurrent() }
}
