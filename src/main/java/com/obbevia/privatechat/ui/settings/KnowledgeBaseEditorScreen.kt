/*
 * Loads the base's name once for each kbId, lets the user edit it, and saves the trimmed name
 * through rename. It navigates back only after rename returns, because onBack is called inside the
 * same coroutine as the write.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** 编辑知识库：改名，保存后返回。 */
@Composable
fun KnowledgeBaseEditorScreen(kbId: String, onBack: () -> Unit) {
    val repository: KnowledgeBaseRepository = koinInject()
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // The name stays empty if the base is not found, and Save is disabled while the name is blank.
    LaunchedEffect(kbId) { name = repository.getKnowledgeBase(kbId)?.name.orEmpty() }

    KnowledgeBasePage("编辑知识库", onBack) {
        OutlinedTextField(name, { name = it }, label = { Text("名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = { scope.launch { repository.rename(kbId, name.trim()); onBack() } },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("保存") }
    }
}
