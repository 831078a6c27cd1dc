package com.obbevia.privatechat.data.backup

import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes an operator package as a zip: operator.json (the payload), the avatar when there is one,
 * and last manifest.json, which lists the size and SHA-256 of the other two.
 */
class OperatorPackageWriter(private val appVersionName: String) {
    fun write(output: OutputStream, payload: OperatorPackagePayload, media: BackupMediaSource?) {
        val files = mutableListOf<BackupFileEntry>()
        val zip = ZipOutputStream(output)
        fun put(path: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(path))
            zip.write(bytes)
            zip.closeEntry()
            files += BackupFileEntry(path, bytes.size.toLong(), sha256(bytes))
        }
        put(OPERATOR_PAYLOAD_PATH, packageJson.encodeToString(OperatorPackagePayload.serializer(), payload).encodeToByteArray())
        media?.let { put(it.item.path, it.open().use { stream -> stream.readBytes() }) }
        val manifest = BackupManifest(OPERATOR_PACKAGE_VERSION, OPERATOR_PACKAGE_KIND, appVersionName, System.currentTimeMillis(), files.toList())
        put(MANIFEST_PATH, packageJson.encodeToString(BackupManifest.serializer(), manifest).encodeToByteArray())
        zip.finish()
    }
}
