/*
 * Lists every knowledge base and creates new ones. The name state drives the create dialog: null
 * hides it, and a string, starting as "", holds the typed name. Creating inserts an empty base,
 * assigns it to all operators through the view model, and only then opens the new base's page. The
 * same file holds the page frame, card and status label that the other knowledge base screens
 * share.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.assignNewKnowledgeBaseToAllOperators
import java.util.UUID
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** 知识库列表：每本一行（名字、索引状态、来源文件），点开它的页面；“新建”起名后建一本空知识库，分配给全部干员后打开。 */
@Composable
fun KnowledgeBasesScreen(onBack: () -> Unit, onOpenKb: (String) -> Unit) {
    val repository: KnowledgeBaseRepository = koinInject()
    val viewModel: MainViewModel = koinViewModel()
    val scope = rememberCoroutineScope()
    var books by remember { mutableStateOf<List<KnowledgeBase>>(emptyList()) }
    var name by remember { mutableStateOf<String?>(null) }
    // Loaded once when the screen enters composition. Creating a base does not reload this list;
    // the screen navigates to the new base instead.
    LaunchedEffect(Unit) { books = repository.getAll() }

    KnowledgeBasePage("知识库", onBack) {
        // Setting name to "" opens the dialog with an empty field.
        Button(onClick = { name = "" }, modifier = Modifier.fillMaxWidth()) { Text("新建知识库") }
        if (books.isEmpty()) Text("暂无知识库", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 24.dp))
        // The route's one callback opens a base's page: for a new base and for one in the list alike.
        books.forEach { book ->
            KnowledgeBaseCard(book.name, "${indexStatusLabel(book.indexStatus)}  ${book.sourceFileName}", Modifier.clickable { onOpenKb(book.id) })
        }
    }
    // The text field writes back into name, so current is always the typed text. Create stays
    // disabled while it is blank.
    name?.let { current ->
        AlertDialog(
            onDismissRequest = { name = null },
            title = { Text("新建知识库") },
            text = { OutlinedTextField(current, { name = it }, label = { Text("名称") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = current.isNotBlank(), onClick = {
                    name = null
                    scope.launch {
                        // createdAt and updatedAt share one timestamp, and the id is a random
                        // UUID.
                        val now = System.currentTimeMillis()
                        val book = KnowledgeBase(UUID.randomUUID().toString(), current.trim(), createdAt = now, updatedAt = now)
                        // The base is inserted with no chunks. Assigning and navigating follow in
                        // order, so the page opens only after both calls return.
                        repository.insertBook(book, emptyList())
                        viewModel.assignNewKnowledgeBaseToAllOperators(book.id)
                        onOpenKb(book.id)
                    }
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { name = null }) { Text("取消") } }
        )
    }
}

/** indexStatus 的中文说明。 */
internal fun indexStatusLabel(status: String) = when (status) {
    "processing" -> "索引中"
    "ready" -> "已就绪"
    "failed" -> "索引失败"
    else -> "待导入"
}

/** 知识库各页的框架：顶栏，下面是可滚动的内容。 */
@Composable
internal fun KnowledgeBasePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Pages only emit their items. This frame adds the background, the system bar padding, the
    // header, vertical scrolling, 16dp padding and 10dp spacing between items.
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = title, onBack = onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/** 一张卡片：标题、说明，下面可再放内容。 */
@Composable
internal fun KnowledgeBaseCard(title: String, detail: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit = {}) {
    // Clipping before the background lets the card colour follow the rounded corners. A blank
    // detail skips the second line.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, color = TextPrimary, fontSize = 15.sp)
        if (detail.isNotBlank()) Text(detail, color = TextSecondary, fontSize = 12.sp)
        content()
    }
}
