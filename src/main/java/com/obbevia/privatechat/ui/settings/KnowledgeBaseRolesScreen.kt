/*
 * Lists every operator with a checkbox showing whether this knowledge base is among its
 * assignments. The starting set comes from one assignment query per operator. Each toggle reads
 * that operator's assignments again, builds the new list, and writes it back whole with
 * replaceAssignments. The local attached set changes only after that write.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment
import com.obbevia.privatechat.ui.theme.TextPrimary
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** 哪些干员读这本知识库：每个干员一行，勾选即保存；新加的排在该干员已有知识库之后。 */
@Composable
fun KnowledgeBaseRolesScreen(kbId: String, onBack: () -> Unit) {
    val repository: KnowledgeBaseRepository = koinInject()
    val chatRepository: ChatRepository = koinInject()
    val scope = rememberCoroutineScope()
    var operators by remember { mutableStateOf<List<Operator>>(emptyList()) }
    var attached by remember { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(kbId) {
        operators = chatRepository.getAllOperatorsSync()
        // Runs one getAssignments call per operator, in list order.
        attached = operators.filter { op -> repository.getAssignments(op.id).any { it.knowledgeBaseId == kbId } }.map { it.id }.toSet()
    }

    KnowledgeBasePage("分配干员", onBack) {
        operators.forEach { op ->
            val checked = op.id in attached
            Row(
                Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { on ->
                    scope.launch {
                        // This base is removed first. So turning it on cannot create a duplicate,
                        // and turning it off removes every entry for it.
                        val others = repository.getAssignments(op.id).filter { it.knowledgeBaseId != kbId }
                        // When turned on, the base goes last: an operator with two other bases
                        // gets sortOrder 2. When turned off, the others keep their stored
                        // sortOrder values.
                        repository.replaceAssignments(
                            op.id, if (on) others + OperatorKnowledgeBaseAssignment(op.id, kbId, sortOrder = others.size) else others
                        )
                        // Updated after the write, so the checkbox changes only once
                        // replaceAssignments has returned.
                        attached = if (on) attached + op.id else attached - op.id
                    }
                }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With onCheckedChange null the checkbox only draws the state, and taps are
                // handled by the row's toggleable.
                Checkbox(checked = checked, onCheckedChange = null)
                Text(op.name, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}
