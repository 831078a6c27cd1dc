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
        val (manifest, entries) = readPackage(input, OPERATOR_PACKAGE_KIND, OPERATOR_PACKAGE_VERSION, "角色设定包")
        val payload = decodePackage(OperatorPackagePayload.serializer(), entries[OPERATOR_PAYLOAD_PATH] ?: throw BackupFormatException("角色设定包缺少角色设定"), "角色设定包")
        return OperatorPackage(manifest, payload, payload.avatar?.let { entries[it.path] })
    }
}

/**
 * Reads a package zip of [kind] whose format is at most [version]: every file the manifest lists
 * must be there with its size and SHA-256. [label] names the package in the messages.
 *
 * @throws BackupFormatException when the file is not such a package, is damaged or is newer.
 */
internal fun readPackage(input: InputStream, kind: String, version: Int, label: String): Pair<BackupManifest, Map<String, ByteArray>> {
    val entries = mutableMapOf<String, ByteArray>()
    ZipInputStream(input).let { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory) entries[entry.name] = zip.readBytes()
        }
    }
    val manifest = decodePackage(BackupManifest.serializer(), entries[MANIFEST_PATH] ?: throw BackupFormatException("不是$label"), label)
    if (manifest.kind != kind) throw BackupFormatException("不是$label（${manifest.kind}）")
    if (manifest.formatVersion > version) throw BackupFormatException("${label}的版本较新，请先更新应用")
    manifest.files.forEach { file ->
        val bytes = entries[file.path] ?: throw BackupFormatException("${label}缺少 ${file.path}")
        if (bytes.size.toLong() != file.size || sha256(bytes) != file.sha256) throw BackupFormatException("${label}的 ${file.path} 已损坏")
    }
    return manifest to entries
}

internal fun <T> decodePackage(deserializer: DeserializationStrategy<T>, bytes: ByteArray, label: String): T =
    runCatching { packageJson.decodeFromString(deserializer, bytes.decodeToString()) }
        .getOrElse { throw BackupFormatException("${label}内容无法读取：${it.message?.take(80)}") }
