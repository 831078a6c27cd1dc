/*
 * Reads and writes operator rows and keeps the copies of an operator's name and avatar stored in
 * chat sessions and relationships in step with them. Work runs on Dispatchers.IO through io, and
 * each change with more than one statement is a single transaction. Deleting an operator leaves
 * its private sessions in place, so recoverMissingOperatorsFromSessions can later rebuild the row
 * from a session's name and avatar.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Operator

/**
 * 干员的读写；名字和头像改动会同步到会话与关系。
 */
class OperatorRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getOperator(id: String): Operator? =
        io { db.operatorsQueries.getOperator(id, ::toOperator).executeAsOneOrNull() }

    suspend fun getAllOperatorsSync(): List<Operator> =
        io { db.operatorsQueries.getAllOperators(::toOperator).executeAsList() }

    suspend fun insertOperator(operator: Operator) = io {
        with(operator) {
            db.operatorsQueries.insertOperator(
                id, name, title, description, gender, avatarUri, location, activity, emotion,
                intimacy.toLong(), privatePrompt, groupPrompt, memoryInjection, userRelation, lmb.toLong(),
                attack, defense, meldPref, activityLevel, voiceName, voiceSpeed, voicePitch
            )
        }
    }

    suspend fun updateOperator(operator: Operator) = insertOperator(operator)

    /** 删除干员及其双向关系。 */
    suspend fun deleteOperator(id: String) = io {
        // One transaction, so the operator row and its relationships are removed together or not
        // at all.
        db.transaction {
            db.operatorsQueries.deleteOperator(id)
            db.relationshipsQueries.deleteRelationshipsOfOperator(id, id)
        }
    }

    /** 全新安装（还没有任何干员）时装入预置干员。 */
    suspend fun insertPresetOperators() = io {
        // Presets go in only while the table is empty; once any operator exists, this does
        // nothing.
        if (db.operatorsQueries.countOperators().executeAsOne() == 0L) addPresets(emptySet())
    }

    /** 补回缺失的预置干员；用户删除过的预置干员不再补回。 */
    suspend fun ensurePresetOperators(deletedPresetIds: Set<String>) = io { addPresets(deletedPresetIds) }

    /**
     * Only id, name and avatarUri of each preset are passed; with skipped = {"amiya"}, 9 of the 10
     * roster entries are offered.
     */
    private fun addPresets(skipped: Set<String>) = db.transaction {
        PresetRoster.operators.filter { it.id !in skipped }
            .forEach { db.operatorsQueries.insertOperatorIfAbsent(it.id, it.name, it.avatarUri) }
    }

    /** 为干员记录已丢失的私聊会话按会话里的名字和头像重建干员，返回重建数。 */
    suspend fun recoverMissingOperatorsFromSessions(): Int = io {
        db.transactionWithResult {
            // Any operatorId starting with "group" is never rebuilt. distinctBy keeps the first
            // session per operator in getAllSessions order, so that session's name and avatar are
            // used, and two sessions for one missing operator give one insert and a count of 1.
            val missing = db.chatSessionsQueries.getAllSessions(::toChatSession).executeAsList()
                .filter { !it.operatorId.startsWith("group") }
                .filter { db.operatorsQueries.getOperator(it.operatorId, ::toOperator).executeAsOneOrNull() == null }
                .distinctBy { it.operatorId }
            missing.forEach { db.operatorsQueries.insertOperatorIfAbsent(it.operatorId, it.operatorName, it.avatarUri) }
            missing.size
        }
    }

    suspend fun syncOperatorName(id: String, name: String) = io {
        db.transaction {
            db.operatorsQueries.updateOperatorName(name, id)
            db.chatSessionsQueries.updateOperatorName(name, id)
            // Relationships hold a copy of the related operator's name, so a rename rewrites it
            // too; syncOperatorAvatar skips that table, since toRelationship maps no avatar
            // column.
            db.relationshipsQueries.updateRelatedOperatorName(name, id)
        }
    }

    suspend fun syncOperatorAvatar(id: String, avatarUri: String) = io {
        db.transaction {
            db.operatorsQueries.updateOperatorAvatar(avatarUri, id)
            db.chatSessionsQueries.updateOperatorAvatar(avatarUri, id)
        }
    }
}

/**
 * Passed as ::toOperator, so its parameters follow the query's column order; toInt keeps the low
 * 32 bits, so an intimacy or lmb of 2147483648 reads back as -2147483648.
 */
internal fun toOperator(
    id: String, name: String, title: String, description: String, gender: String, avatarUri: String,
    location: String, activity: String, emotion: String, intimacy: Long, privatePrompt: String,
    groupPrompt: String, memoryInjection: String, userRelation: String, lmb: Long, attack: Double,
    defense: Double, meldPref: String, activityLevel: Double, voiceName: String, voiceSpeed: String,
    voicePitch: String,
) = Operator(
    id, name, title, description, gender, avatarUri, location, activity, emotion, intimacy.toInt(),
    privatePrompt, groupPrompt, memoryInjection, userRelation, lmb.toInt(), attack, defense, meldPref,
    activityLevel, voiceName, voiceSpeed, voicePitch
)
