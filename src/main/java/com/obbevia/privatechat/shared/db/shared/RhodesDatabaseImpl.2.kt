package com.obbevia.privatechat.shared.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obbevia.privatechat.shared.db.RhodesDatabase

/**
 * Lets callers get the schema through RhodesDatabase::class without naming the implementation
 * class.
 */
public val kotlin.reflect.KClass<RhodesDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RhodesDatabaseImpl.Schema

/**
 * The caller supplies the driver; this only wraps it.
 */
public fun kotlin.reflect.KClass<RhodesDatabase>.newInstance(driver: SqlDriver):
    RhodesDatabase = RhodesDatabaseImpl(driver)
