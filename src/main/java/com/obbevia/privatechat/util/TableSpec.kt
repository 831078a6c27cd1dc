/*
 * Pairs a table name with its text column names, which default to none.
 */
package com.obbevia.privatechat.util

data class TableSpec(
    val table: String,
    val textColumns: List<String> = emptyList(),
)
