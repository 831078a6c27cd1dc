/*
 * Renders one row for each relationship in an imported operator card, and each row has a dropdown
 * that maps the card's related operator to a local candidate or to no import. The choice lives
 * only in the caller's MutableState map, keyed by relatedOperatorId. Picking a candidate adds or
 * replaces that key, and choosing no import removes it, so an absent key means the relationship is
 * skipped.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.theme.TextPrimary

/**
 * 干员卡里的每条关系：对应到 [candidates] 里的一位干员，或不导入。选择记在 [mappings]
 * （卡里关系的干员 id → 选中干员的 id），导入时交给 ChatImportButton。
 */
@Composable
internal fun CardRelationshipMappings(card: OperatorPackage, candidates: List<Operator>, mappings: MutableState<Map<String, String>>) {
    card.payload.relationships.forEach { rel ->
        var menuOpen by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${rel.relatedOperatorName} · ${rel.type}", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Box {
                TextButton(onClick = { menuOpen = true }) {
                    // The label shows the mapped candidate's name. If nothing is mapped, or the
                    // mapped id is not among the candidates, it falls back to the no-import text.
                    Text(candidates.find { it.id == mappings.value[rel.relatedOperatorId] }?.name ?: "不导入")
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // `-=` and `+=` build a new map and assign it to the state, which triggers
                    // recomposition. Choosing again for the same key overwrites the earlier
                    // choice.
                    DropdownMenuItem(text = { Text("不导入") }, onClick = { mappings.value -= rel.relatedOperatorId; menuOpen = false })
                    candidates.forEach { candidate ->
                        DropdownMenuItem(text = { Text(candidate.name) }, onClick = { mappings.value += rel.relatedOperatorId to candidate.id; menuOpen = false })
                    }
                }
            }
        }
    }
}
