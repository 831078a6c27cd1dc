/*
 * Saves and deletes operators for the edit and create screens. A save trims the name and writes
 * the row. Only when the operator already existed does a changed name or avatar get passed on to
 * its sessions and relationships. Relationships and knowledge-base assignments are then replaced
 * as a whole. Delete records preset ids in settings and removes the operator and its sessions.
 * Both paths end in refreshLists, which pushes fresh operator and session lists to the shared
 * AppStateHolder.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.PresetRoster
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment
import com.obbevia.privatechat.shared.model.Relationship
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder

/**
 * 干员资料：编辑页与新建页的保存、删除。改名、换头像同步到会话与关系，
 * 之后把干员和会话列表推回共享的 [AppStateHolder]。由 [MainViewModel] 持有。
 */
class OperatorViewModel(
    val repository: ChatRepository,
    val settings: SettingsRepository,
    internal val appState: AppStateHolder
) {
    /**
     * 保存干员（新建或整行替换），连同其关系和所选知识库（按所给顺序）；返回库里保存后的干员。
     * 名字去掉首尾空白后保存。
     */
    suspend fun saveOperator(
        operator: Operator,
        relationships: List<Relationship>,
        knowledgeBaseIds: List<String>
    ): Operator? {
        val cleanName = operator.name.trim()
        // This is read before the insert, so it still holds the old name and avatar for the
        // comparisons below. When it is null the save creates the operator, and neither sync runs.
        val existing = getExistingOperator(operator.id)
        repository.insertOperator(operator.copy(name = cleanName))
        // The comparison uses the trimmed name, so resaving "Ann " over a stored "Ann" triggers no
        // rename.
        if (existing != null && existing.name != cleanName) syncOperatorName(operator.id, cleanName)
        if (existing != null && existing.avatarUri != operator.avatarUri) syncOperatorAvatar(operator.id, operator)
        replaceRelationships(operator.id, relationships)
        // Each assignment's sortOrder is its list index, so ids [kbA, kbB] get sortOrder 0 and 1.
        replaceKnowledgeBaseAssignments(
            operator.id,
            knowledgeBaseIds.mapIndexed { index, id -> OperatorKnowledgeBaseAssignment(operator.id, id, sortOrder = index) }
        )
        // This runs after every write so the pushed lists include them.
        refreshLists()
        return getSavedOperator(operator.id)
    }

    /**
     * 删除干员、其关系和私聊会话（否则启动时会按会话把它恢复）；预置干员记入
     * "deleted_preset_operator_ids"，启动时不再补回。
     */
    suspend fun deleteOperator(id: String) {
        if (PresetRoster.operators.any { it.id == id }) {
            // Adding to a set means deleting the same preset twice stores its id once.
            settings.putStringSet("deleted_preset_operator_ids", settings.getStringSet("deleted_preset_operator_ids") + id)
        }
        repository.deleteOperator(id)
        repository.getAllSessionsSync().filter { it.operatorId == id }.forEach { repository.deleteDiagnosticSession(it.id) }
        refreshLists()
    }

    /**
     * Operators are pushed first, then all sessions with the current hidden ids.
     */
    private suspend fun refreshLists() {
        refreshOperatorsFromRepository()
        appState.refreshAllSessions(repository.getAllSessionsSync(), settings.hiddenIds)
    }
}
