/*
 * Keeps a single saved mahjong game under the fixed id 'current'. saveCurrent writes it,
 * getCurrentSave reads it back and deleteCurrent clears it. Each write emits "mahjong_saves", so
 * an observed getCurrentSave re-runs.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads the mahjong_saves table, which holds at most the one 'current' game.
 */
public class MahjongSavesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The id is a literal in the SQL, so nothing is bound. An empty table gives no row, and a NULL
   * column throws at the !! reads.
   */
  public fun <T : Any> getCurrentSave(mapper: (
    id: String,
    saveJson: String,
    ruleType: String,
    savedAt: Long,
  ) -> T): Query<T> = Query(2134703954, arrayOf("mahjong_saves"), driver, "MahjongSaves.sq", "getCurrentSave", """SELECT mahjong_saves.id, mahjong_saves.saveJson, mahjong_saves.ruleType, mahjong_saves.savedAt FROM mahjong_saves WHERE id = 'current'""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /** Writes the one 'current' save, replacing the one before. */
  public fun saveCurrent(
    saveJson: String,
    ruleType: String,
    savedAt: Long,
  ) {
    driver.execute(-1439113561,
        """INSERT OR REPLACE INTO mahjong_saves(id, saveJson, ruleType, savedAt) VALUES ('current', ?, ?, ?)""", 3) {
          bindString(0, saveJson)
          bindString(1, ruleType)
          bindLong(2, savedAt)
        }
    notifyQueries(-1439113561) { emit ->
      emit("mahjong_saves")
    }
  }

  /**
   * Takes zero parameters and no binder because the id is fixed in the statement; deleting when no
   * save exists changes nothing.
   */
  public fun deleteCurrent() {
    driver.execute(1093251950, """DELETE FROM mahjong_saves WHERE id = 'current'""", 0)
    notifyQueries(1093251950) { emit ->
      emit("mahjong_saves")
    }
  }
}
