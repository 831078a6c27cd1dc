package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.MahjongSave

/**
 * 麻将存档的读取。
 */
class MahjongRepository internal constructor(private val db: RhodesDatabase) {
    /** 当前未打完的对局，没有时为 null。 */
    suspend fun getMahjongSave(): MahjongSave? = io { db.mahjongSavesQueries.getCurrentSave(::MahjongSave).executeAsOneOrNull() }
}
