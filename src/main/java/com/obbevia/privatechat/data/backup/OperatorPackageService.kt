package com.obbevia.privatechat.data.backup

import android.content.Context
import android.net.Uri
import com.obbevia.privatechat.data.toExport
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Export and import of operator packages (character cards).
 *
 * Export takes the operator, its relationships, its prompts and, when it can be read, a custom
 * avatar (a bundled numeric avatar stays an id). Import by [OperatorImportMode]:
 * NEW creates a new operator; PERSONA_AND_APPEARANCE puts only the persona, look, voice and prompts
 * onto the target, keeping its state, intimacy and relationships; FULL_REPLACE replaces the target
 * whole, relationships included. A relationship points at the local operator that
 * relationshipMappings names for its related id (by default the same id) and is skipped when there
 * is none.
 */
class OperatorPackageService(
    private val repository: ChatRepository,
    @Suppress("unused") private val settings: SettingsRepository,
) {
    suspend fun exportCard(context: Context, operatorId: String): Pair<OperatorPackagePayload, BackupMediaSource?> {
        val operator = repository.getOperator(operatorId) ?: throw IllegalStateException("角色不存在或已删除")
        val avatarBytes = operator.avatarUri.takeIf { it.isNotBlank() && it.toIntOrNull() == null }
            ?.let { uri -> runCatching { openMedia(context, uri)?.use { it.readBytes() } }.getOrNull() }
        val media = avatarBytes?.let { bytes -> BackupMediaSource(BackupMediaItem("media/avatar", operator.avatarUri)) { bytes.inputStream() } }
        val payload = OperatorPackagePayload(
            operator = operator.toExport(),
            relationships = repository.getRelationships(operator.id).map { it.toExport() },
            avatar = media?.item,
            promptSlots = OperatorPromptSlots(operator.privatePrompt, operator.groupPrompt, operator.memoryInjection),
        )
        return payload to media
    }

    suspend fun importCard(
        context: Context,
        card: OperatorPackage,
        mode: OperatorImportMode,
        targetOperatorId: String? = null,
        relationshipMappings: Map<String, String> = emptyMap(),
    ): OperatorImportResult {
        val slots = card.payload.promptSlots
        val source = card.payload.operator.toEntity().let { op ->
            if (slots == null) op else op.copy(privatePrompt = slots.privatePrompt, groupPrompt = slots.groupPrompt, memoryInjection = slots.memoryInjection)
        }
        val target = if (mode == OperatorImportMode.NEW) null else {
            targetOperatorId?.let { repository.getOperator(it) } ?: throw IllegalStateException("请先选择要导入到的角色")
        }
        val id = target?.id ?: UUID.randomUUID().toString()
        val avatarUri = card.avatarBytes?.let { saveAvatar(context, id, it) } ?: source.avatarUri
        val imported = if (target != null && mode == OperatorImportMode.PERSONA_AND_APPEARANCE) {
            target.copy(
                name = source.name, title = source.title, description = source.description, gender = source.gender,
                avatarUri = avatarUri, privatePrompt = source.privatePrompt, groupPrompt = source.groupPrompt,
                memoryInjection = source.memoryInjection, voiceName = source.voiceName, voiceSpeed = source.voiceSpeed,
                voicePitch = source.voicePitch
            )
        } else {
            source.copy(id = id, avatarUri = avatarUri)
        }
        repository.insertOperator(imported)
        if (target != null) {
            repository.syncOperatorName(id, imported.name)
            repository.syncOperatorAvatar(id, imported.avatarUri)
        }
        val relationships = card.payload.relationships
        // Updating the persona keeps the target's relationships and adds only those mapped to an operator.
        val persona = mode == OperatorImportMode.PERSONA_AND_APPEARANCE
        val mapped = relationships.mapNotNull { relationship ->
            (relationshipMappings[relationship.relatedOperatorId] ?: relationship.relatedOperatorId.takeUnless { persona })
                ?.let { repository.getOperator(it) }
                ?.takeIf { it.id != id }
                ?.let { related -> relationship.toEntity().copy(operatorId = id, relatedOperatorId = related.id, relatedOperatorName = related.name) }
        }
        if (persona) mapped.forEach { repository.insertRelationship(it) } else repository.replaceRelationships(id, mapped)
        return OperatorImportResult(id, target == null, mapped.size, relationships.size - mapped.size)
    }

    /** A path of this device's files, or a content/file URI. */
    private fun openMedia(context: Context, uri: String): InputStream? =
        if (uri.startsWith("/")) File(uri).inputStream() else context.contentResolver.openInputStream(Uri.parse(uri))

    private fun saveAvatar(context: Context, operatorId: String, bytes: ByteArray): String {
        val dir = File(context.filesDir, "avatars").apply { mkdirs() }
        return File(dir, "${operatorId}_${System.currentTimeMillis()}").apply { writeBytes(bytes) }.absolutePath
    }
}
