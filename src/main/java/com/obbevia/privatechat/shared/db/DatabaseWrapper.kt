package com.obbevia.privatechat.shared.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obbevia.privatechat.shared.db.shared.newInstance
import com.obbevia.privatechat.shared.db.shared.schema

/**
 * Opens the app's database file rhodes.db: the driver creates it at the schema version, or walks
 * an older file forward through the schema's migration steps.
 */
class DatabaseWrapper(context: Context) {
    /** The open connection; the problem checker also reads whole tables through it. */
    val driver: SqlDriver = AndroidSqliteDriver(RhodesDatabase::class.schema, context, "rhodes.db")
    val database: RhodesDatabase = RhodesDatabase::class.newInstance(driver)
}
