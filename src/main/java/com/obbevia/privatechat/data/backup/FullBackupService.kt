package com.obbevia.privatechat.data.backup

import android.content.Context
import com.obbevia.privatechat.shared.data.ChatRepository
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val FULL_BACKUP_KIND = "full_backup"
internal const val FULL_BACKUP_VERSION = 1
internal const val BACKUP_PAYLOAD_PATH = "backup.json"
private const val LABEL = "完整备份"

/**
 * Full backups: the whole database and the pictures it points at, as a package zip (backup.json,
 * media/…, manifest.json). An export is written to the cache and checked there before it is
 * copied to the place the user chose; a restore puts the media back where they were.
 */
class FullBackupService(private val context: Context, private val repository: ChatRepository, private val appVersionName: String = "") {
    suspend fun export(output: OutputStream, progress: (BackupExportProgress) -> Unit): BackupExportResult = withContext(Dispatchers.IO) {
        progress(BackupExportProgress(BackupExportStage.SNAPSHOT, "正在读取数据库"))
        val tables = RestoreDatabaseExecutor(repository).snapshot()
        progress(BackupExportProgress(BackupExportStage.MEDIA, "正在收集图片"))
        val media = BackupMediaCollector().collect(repository.getAllOperatorsSync().map { it.avatarUri })
        val payload = BackupPayload(tables, media.sources.map { it.item })
        progress(BackupExportProgress(BackupExportStage.WRITE_CACHE, "正在写入备份"))
        val staged = File(context.cacheDir, "full_backup.zip")
        val manifest = staged.outputStream().use { out ->
            writePackage(out, FULL_BACKUP_KIND, FULL_BACKUP_VERSION, appVersionName, media.sources) {
                put(BACKUP_PAYLOAD_PATH, packageJson.encodeToString(BackupPayload.serializer(), payload).encodeToByteArray())
            }
        }
        progress(BackupExportProgress(BackupExportStage.VALIDATE_CACHE, "正在校验备份"))
        (validate(staged) as? BackupValidationResult.Invalid)?.let { throw BackupFormatException(it.reason) }
        progress(BackupExportProgress(BackupExportStage.COPY_DESTINATION, "正在保存到所选位置", staged.length(), staged.length()))
        staged.inputStream().use { it.copyTo(output) }
        BackupExportResult(manifest, payload, media, staged)
    }

    /** Checks a backup file whole; tables that this database no longer has are reported as issues. */
    fun validate(file: File): BackupValidationResult = runCatching {
        val (manifest, payload) = file.inputStream().use { read(it) }
        val unknown = payload.tables.keys - RestoreDatabaseExecutor(repository).tableColumns().keys
        val issues = if (unknown.isEmpty()) emptyList() else listOf(
            BackupIssue("unknown_tables", "备份里有本应用不认识的数据表", unknown.joinToString(), unknown.size)
        )
        BackupValidationResult.Valid(manifest, issues)
    }.getOrElse { BackupValidationResult.Invalid(it.message ?: "无法读取备份文件") }

    /** The payload of a checked backup file with the bytes of its media. */
    fun read(input: InputStream): Triple<BackupManifest, BackupPayload, Map<String, ByteArray>> {
        val (manifest, entries) = readPackage(input, FULL_BACKUP_KIND, FULL_BACKUP_VERSION, LABEL)
        val payload = decodePackage(BackupPayload.serializer(), entries[BACKUP_PAYLOAD_PATH] ?: throw BackupFormatException("${LABEL}缺少数据"), LABEL)
        return Triple(manifest, payload, entries)
    }

    /** Writes each media file back to the path it had; returns how many were written. */
    suspend fun restoreMedia(payload: BackupPayload, entries: Map<String, ByteArray>): Int = withContext(Dispatchers.IO) {
        payload.media.count { item ->
            val bytes = entries[item.path] ?: return@count false
            File(item.sourceUri).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            true
        }
    }
}
