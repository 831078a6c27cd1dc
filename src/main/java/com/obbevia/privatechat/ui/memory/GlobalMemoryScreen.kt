package com.obbevia.privatechat.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import kotlinx.coroutines.launch

/** 全局记忆：所有干员共享的公开记忆（动态与评论），新的在前；每条可改写或删除。 */
@Composable
fun GlobalMemoryScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit) {
    val memories = viewModel.repository.memoryV2
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(emptyList<MemoryItem>()) }
    // Bumped after each change, so the list is read again.
    var version by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<MemoryItem?>(null) }
    var deleting by remember { mutableStateOf<MemoryItem?>(null) }
    LaunchedEffect(version) { items = memories.getMemoryItemsByOwner(MemoryV2Pipeline.PUBLIC, MemoryV2Pipeline.PUBLIC) }

    fun change(action: suspend () -> Unit) {
        scope.launch {
            action()
            version++
        }
    }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "全局记忆", onBack = onNavigateBack)
        if (items.isEmpty()) {
            Text("暂无全局记忆", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items, key = { it.id }) { item ->
                MemoryItemRow(item, if (item.sourceKind == MemorySourceKind.MOMENT) "动态" else "评论", { editing = item }, { deleting = item })
            }
        }
    }
    MemoryItemDialogs(
        editing, deleting, onDismiss = { editing = null; deleting = null },
        onSave = { item, text -> editing = null; change { memories.updateMemoryItemContent(item, text) } },
        onDelete = { item -> deleting = null; change { memories.deleteMemoryItem(item) } },
    )
}
