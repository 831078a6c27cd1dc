package com.obbevia.privatechat.shared.data

import app.cash.sqldelight.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Runs a database call on Dispatchers.IO.
 */
internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

/**
 * Emits the query's rows at once and again after every write to one of its tables.
 */
internal fun <T : Any> Query<T>.listFlow(): Flow<List<T>> = callbackFlow {
    val listener = Query.Listener { trySend(Unit) }
    addListener(listener)
    trySend(Unit)
    awaitClose { removeListener(listener) }
}.conflate().map { io { executeAsList() } }
