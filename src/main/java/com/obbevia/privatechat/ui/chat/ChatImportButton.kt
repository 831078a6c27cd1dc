/*
 * Turns a button tap into an import of the chosen operator package into the current operator, with
 * persona, appearance and prompt slots. The import runs on the IO dispatcher. Back on the main
 * thread, the selected operator is refreshed and a toast reports the result. The caller owns three
 * pieces of state: the relationship mappings are read when the tap happens, and the import-mode
 * picker flag and the selected card are cleared after every attempt, whether it succeeds or fails.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obbevia.privatechat.data.backup.OperatorImportMode
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.selectOperator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ChatImportButton(
    card: OperatorPackage?,
    scope: CoroutineScope,
    viewModel: MainViewModel,
    settings: SettingsRepository,
    context: Context,
    op: Operator,
    relationshipMappings: MutableState<Map<String, String>>,
    showImportModePicker: MutableState<Boolean>,
    selectedCardForImport: MutableState<OperatorPackage?>,
    content: @Composable RowScope.() -> Unit
) {
    // The MutableState holders are not remember keys, but relationshipMappings.value is read
    // inside the lambda, so each tap uses the latest mappings.
    val onImport: () -> Unit = remember(card, scope, viewModel, settings, context, op) {
        {
            // With a null card a tap does nothing, and the picker state stays as it is.
            if (card != null) {
                // On the main thread, where the toasts below can show, whatever the scope's dispatcher.
                scope.launch(Dispatchers.Main) {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    OperatorPackageService(viewModel.repository, settings).importCard(
                        context,
                        card,
                        OperatorImportMode.PERSONA_AND_APPEARANCE,
                        op.id,
                        relationshipMappings.value
                    )
                }
            }
            if (result.isSuccess) {
                // The operator is read again so the selection shows the data just imported; if the
                // lookup returns null, the old op is selected instead.
                val refreshed = viewModel.repository.getOperator(op.id)
                if (refreshed != null) viewModel.selectOperator(refreshed) else viewModel.selectOperator(op)
                // getOrThrow cannot throw here because isSuccess was checked; for example, 3
                // relationships puts the count 3 in the toast, while 0 gives the not-imported
                // text.
                val relationships = result.getOrThrow().importedRelationships
                Toast.makeText(context, "已导入人设、外观和提示词槽；" + if (relationships > 0) "导入关系 $relationships 条" else "关系未导入", Toast.LENGTH_LONG).show()
            }
            result.exceptionOrNull()?.let { error ->
                Toast.makeText(context, error.message ?: "导入失败", Toast.LENGTH_LONG).show()
            }
            // This reset runs after both success and failure, which closes the picker either way.
            showImportModePicker.value = false
            selectedCardForImport.value = null
                }
            }
        }
    }
    TextButton(
        onClick = onImport,
        content = content
    )
}
