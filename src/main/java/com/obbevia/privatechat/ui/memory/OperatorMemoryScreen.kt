package com.obbevia.privatechat.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.editor.fieldColors
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * 干员的记忆（Memory Core v2 里属于该干员的条目），新的在前；可按层级和类型筛选，
 * 每条可改写内容或删除。
 */
@Composable
fun OperatorMemoryScreen(mainViewModel: MainViewModel, operator: Operator, onBack: () -> Unit) {
    val memories = mainViewModel.repository.memoryV2
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(emptyList<MemoryItem>()) }
    // Bumped after each change, so the list is read again.
    var version by remember { mutableIntStateOf(0) }
    var level by remember { mutableStateOf<MemoryLevel?>(null) }
    var type by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<MemoryItem?>(null) }
    var deleting by remember { mutableStateOf<MemoryItem?>(null) }
    LaunchedEffect(operator.id, version) { items = memories.getMemoryItemsByOwner("operator", operator.id) }
    val shown = items.filter { (level == null || it.memoryLevel == level) && (type == null || it.memoryType == type) }

    fun change(action: suspend () -> Unit) {
        scope.launch {
            action()
            version++
        }
    }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "${operator.name}的记忆", onBack = onBack)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = level == null, onClick = { level = null }, label = { Text("全部层级") })
            MemoryLevel.entries.forEach { entry ->
                FilterChip(selected = level == entry, onClick = { level = entry }, label = { Text(entry.name) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = type == null, onClick = { type = null }, label = { Text("全部类型") })
            items.map { it.memoryType }.distinct().forEach { entry ->
                FilterChip(selected = type == entry, onClick = { type = entry }, label = { Text(entry) })
            }
        }
        if (shown.isEmpty()) {
            Text("暂无记忆", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown, key = { it.id }) { item ->
                val status = if (item.status == "active") "" else " · ${item.status}"
                MemoryItemRow(item, "${item.memoryLevel.name} · ${item.memoryType} · 重要度 ${item.importance}$status", { editing = item }, { deleting = item })
            }
        }
    }
    MemoryItemDialogs(
        editing, deleting, onDismiss = { editing = null; deleting = null },
        onSave = { item, text -> editing = null; change { memories.updateMemoryItemContent(item, text) } },
        onDelete = { item -> deleting = null; change { memories.deleteMemoryItem(item) } },
    )
}

/** 一条记忆：内容与说明行，右侧是编辑、删除按钮。 */
@Composable
internal fun MemoryItemRow(item: MemoryItem, detail: String, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            Text(item.content, color = TextPrimary, fontSize = 14.sp)
            Text(detail, color = TextSecondary, fontSize = 11.sp)
        }
        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "编辑记忆") }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "删除记忆", tint = ErrorRed) }
    }
}

/** 改写或删除一条记忆的对话框；[editing] 与 [deleting] 都为 null 时不显示。 */
@Composable
internal fun MemoryItemDialogs(
    editing: MemoryItem?,
    deleting: MemoryItem?,
    onDismiss: () -> Unit,
    onSave: (MemoryItem, String) -> Unit,
    onDelete: (MemoryItem) -> Unit,
) {
    editing?.let { item ->
        val text = remember(item.id) { mutableStateOf(item.content) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("编辑记忆") },
            text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, minLines = 3, colors = fieldColors()) },
            confirmButton = {
                TextButton(enabled = text.value.isNotBlank(), onClick = {
                    onSave(item, text.value.trim())
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
        )
    }
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("删除记忆") },
            text = { Text(item.content) },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(item)
                }) { Text("删除", color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
        )
    }
}
