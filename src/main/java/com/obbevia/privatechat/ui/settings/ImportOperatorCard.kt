/*
 * Imports a package as a brand-new operator, reloads the operator list, reports success and clears
 * the pending card. Import and reload run on the IO dispatcher, while the state writes run back on
 * the caller's context.
 */
package com.obbevia.privatechat.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.data.backup.OperatorImportMode
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importOperatorCard(
    repository: ChatRepository,
    settings: SettingsRepository,
    context: Context,
    card: OperatorPackage,
    availableOperators: MutableState<List<Operator>>,
    state: MutableState<BackupUiState>,
    pendingOperatorCard: MutableState<OperatorPackage?>
) {
    val result = withContext(Dispatchers.IO) {
        OperatorPackageService(
            repository,
            settings
        ).importCard(
            context,
            card,
            OperatorImportMode.NEW
        )
    }

    // Reloading after the import lets the list include the newly created operator.
    availableOperators.value =
        withContext(Dispatchers.IO) { repository.getAllOperatorsSync() }

    state.value = BackupUiState.Success(
        "角色已导入",
        "已创建新角色；已导入 1/2/3 号私聊和群聊人设槽；导入关系 ${result.importedRelationships} 条，跳过 ${result.skippedRelationships} 条。"
    )

    // Reached only after success is set; if the import or reload throws, the pending card stays.
    pendingOperatorCard.value = null
}
