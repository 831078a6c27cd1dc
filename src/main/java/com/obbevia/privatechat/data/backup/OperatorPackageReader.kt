package com.obbevia.privatechat.data.backup

import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

internal const val OPERATOR_PACKAGE_KIND = "operator_card"
internal const val OPERATOR_PACKAGE_VERSION = 1
internal const val MANIFEST_PATH = "manifest.json"
internal const val OPERATOR_PAYLOAD_PATH = "operator.json"

internal val packageJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Reads an operator package written by this or an earlier format version: every file the manifest
 * lists must be there with its size and SHA-256, then the payload and the avatar are read.
 *
 * @throws BackupFormatException when the file is not such a package, is damaged or is newer than
 * this app reads.
 */
class OperatorPackageReader {
    fun readCompatible(input: InputStream): OperatorPackage {
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(input).let { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory) entries[entry.name] = zip.readBytes()
            }
        }
        val manifest = decode(BackupManifest.serializer(), entries[MANIFEST_PATH] ?: throw BackupFormatException("不是角色设定包"))
        if (manifest.kind != OPERATOR_PACKAGE_KIND) throw BackupFormatException("不是角色设定包（${manifest.kind}）")
        if (manifest.formatVersion > OPERATOR_PACKAGE_VERSION) throw BackupFormatException("角色设定包的版本较新，请先更新应用")
        manifest.files.forEach { file ->
            val bytes = entries[file.path] ?: throw BackupFormatException("角色设定包缺少 ${file.path}")
            if (bytes.size.toLong() != file.size || sha256(bytes) != file.sha256) throw BackupFormatException("角色设定包的 ${file.path} 已损坏")
        }
        val payload = decode(OperatorPackagePayload.serializer(), entries[OPERATOR_PAYLOAD_PATH] ?: throw BackupFormatException("角色设定包缺少角色设定"))
        return OperatorPackage(manifest, payload, payload.avatar?.let { entries[it.path] })
    }

    private fun <T> decode(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
        runCatching { packageJson.decodeFromString(deserializer, bytes.decodeToString()) }
            .getOrElse { throw BackupFormatException("角色设定包内容无法读取：${it.message?.take(80)}") }
}
