/*
 * Suspend helper that reads an operator card from a URI on the IO dispatcher and stores it with
 * emptied relationship mappings. It then loads import candidates on IO, publishes them and opens
 * the import mode picker. A failed read shows a toast and leaves all state untouched.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importOperatorCard(
    context: Context,
    uri: Uri,
    selectedCardForImport: MutableState<OperatorPackage?>,
    relationshipMappings: MutableState<Map<String, String>>,
    viewModel: MainViewModel,
    op: Operator,
    importCandidates: MutableState<List<Operator>>,
    showImportModePicker: MutableState<Boolean>,
) {
    val selectedPackage = runCatching {
        withContext(Dispatchers.IO) { readOperatorCard(context, uri) }
    }.getOrElse {
        // Shows the exception message, or a fallback text when it has none, then returns before
        // any state is set.
        Toast.makeText(context, it.message ?: "角色设定包无效", Toast.LENGTH_LONG).show()
        return
    }
    selectedCardForImport.value = selectedPackage
    // Mappings are reset to empty for every newly read card.
    relationshipMappings.value = emptyMap()
    val candidates = withContext(Dispatchers.IO) {
        loadImportCandidates(viewModel, op)
    }
    importCandidates.value = candidates
    showImportModePicker.value = true
}
