/*
 * Imports an operator package into an existing operator by id, using whatever import mode the
 * caller's state holds at call time, and returns the service's result unchanged.
 */
package com.obbevia.privatechat.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.data.backup.OperatorImportMode
import com.obbevia.privatechat.data.backup.OperatorImportResult
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository

internal suspend fun importCardIntoTarget(
    repository: ChatRepository,
    settings: SettingsRepository,
    context: Context,
    source: OperatorPackage,
    target: Operator,
    operatorImportMode: MutableState<OperatorImportMode>
): OperatorImportResult {
    // A fresh service is built from both repositories on each call; no dispatcher switch happens
    // here, so the caller's coroutine context decides the thread.
    return OperatorPackageService(
        repository,
        settings
    ).importCard(
        context,
        source,
        operatorImportMode.value,
        target.id
    )
}
