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
        writePackage(output, OPERATOR_PACKAGE_KIND, OPERATOR_PACKAGE_VERSION, appVersionName, listOfNotNull(media)) {
            put(OPERATOR_PAYLOAD_PATH, packageJson.encodeToString(OperatorPackagePayload.serializer(), payload).encodeToByteArray())
        }
    }
}

/**
 * Writes a package zip: what [payload] puts, then each media file, and last manifest.json listing
 * the size and SHA-256 of all of them; returns that manifest.
 */
internal fun writePackage(
    output: OutputStream, kind: String, version: Int, appVersionName: String, media: List<BackupMediaSource>,
    payload: PackageZip.() -> Unit,
): BackupManifest {
    val zip = PackageZip(ZipOutputStream(output))
    zip.payload()
    media.forEach { zip.put(it.item.path, it.open().use { stream -> stream.readBytes() }) }
    val manifest = BackupManifest(version, kind, appVersionName, System.currentTimeMillis(), zip.files.toList())
    zip.put(MANIFEST_PATH, packageJson.encodeToString(BackupManifest.serializer(), manifest).encodeToByteArray())
    zip.zip.finish()
    return manifest
}

internal class PackageZip(val zip: ZipOutputStream) {
    val files = mutableListOf<BackupFileEntry>()

    fun put(path: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry(path))
        zip.write(bytes)
        zip.closeEntry()
        files += BackupFileEntry(path, bytes.size.toLong(), sha256(bytes))
    }
}
