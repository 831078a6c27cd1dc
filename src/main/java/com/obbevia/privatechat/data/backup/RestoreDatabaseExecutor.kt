package com.obbevia.privatechat.data.backup

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.obbevia.privatechat.shared.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads every table of the app's database, and writes a backup's tables back in one transaction.
 * Each chosen table is emptied and refilled with the backup's rows; columns the table no longer
 * has are dropped, and tables this database lacks are skipped.
 */
class RestoreDatabaseExecutor(private val repository: ChatRepository) {
    private val driver get() = repository.driver

    suspend fun snapshot(): Map<String, BackupTable> = withContext(Dispatchers.IO) {
        tableColumns().mapValues { (table, columns) ->
            val rows = driver.executeQuery(null, "SELECT * FROM $table", { cursor ->
                QueryResult.Value(buildList { while (cursor.next().value) add(columns.indices.map { cursor.getString(it) }) })
            }, 0).value
            BackupTable(columns, rows)
        }
    }

    suspend fun restore(payload: BackupPayload, selection: BackupContentSelection, progress: (BackupRestoreProgress) -> Unit) =
        withContext(Dispatchers.IO) {
            val current = tableColumns()
            val tables = payload.tables.filter { (name, _) -> selection.includes(name) && name in current }
            object : TransacterImpl(driver) {}.transaction {
                tables.entries.forEachIndexed { index, (name, table) ->
                    progress(BackupRestoreProgress(BackupRestoreStage.RESTORING_DATABASE, "正在恢复数据表 $name", index, tables.size))
                    driver.execute(null, "DELETE FROM $name", 0)
                    val kept = table.columns.withIndex().filter { it.value in current.getValue(name) }
                    val sql = "INSERT INTO $name (${kept.joinToString { it.value }}) VALUES (${kept.joinToString { "?" }})"
                    table.rows.forEach { row ->
                        driver.execute(null, sql, kept.size) { kept.forEachIndexed { i, column -> bindString(i, row[column.index]) } }
                    }
                }
            }
            progress(BackupRestoreProgress(BackupRestoreStage.RESTORING_DATABASE, "数据表已恢复", tables.size, tables.size))
        }

    /** Column names of each table, leaving out SQLite's and Android's own. */
    internal fun tableColumns(): Map<String, List<String>> =
        driver.strings("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'")
            .associateWith { driver.strings("SELECT name FROM pragma_table_info(?)", it) }

    private fun SqlDriver.strings(sql: String, vararg args: String): List<String> = executeQuery(null, sql, { cursor ->
        QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0).orEmpty()) })
    }, args.size) { args.forEachIndexed { i, arg -> bindString(i, arg) } }.value
}
