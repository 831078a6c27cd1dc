/*
 * Lists diaries loaded from the repository and filters them locally by the selected operator id.
 * When an operator is selected, a button asks the view model to write a diary for them. The whole
 * list is fetched on entry and again after each successful write, driven by a version counter;
 * changing the filter needs no reload. The write runs in the composition scope: a writing flag
 * disables the button and shows a spinner, and an error string appears on failure.
 */
package com.obbevia.privatechat.ui.diary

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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.Diary
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.writeDiary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 干员日记：按干员筛选，新的在前；选中一位干员后可让其写今天的日记。 */
@Composable
fun DiaryScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit) {
    val operators = viewModel.operators.collectAsState().value
    val scope = rememberCoroutineScope()
    var diaries by remember { mutableStateOf(emptyList<Diary>()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var writing by remember { mutableStateOf(false) }
    // An empty string means no error; each new attempt clears it first.
    var error by remember { mutableStateOf("") }
    // Bumped after a diary is written, so the list is read again.
    var version by remember { mutableIntStateOf(0) }
    // Only version is a key, so switching filter chips reuses the list that is already loaded.
    LaunchedEffect(version) { diaries = viewModel.repository.diaries.getAllDiaries() }
    // The selected operator is looked up again on each recomposition, and the write button appears
    // only when the id matches a current operator.
    val selected = operators.find { it.id == selectedId }
    // A null selection shows every diary; otherwise only diaries whose operatorId equals the
    // selected id are shown.
    val shown = diaries.filter { selectedId == null || it.operatorId == selectedId }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "干员日记", onBack = onNavigateBack)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = selectedId == null, onClick = { selectedId = null }, label = { Text("全部干员") })
            operators.forEach { op ->
                FilterChip(selected = selectedId == op.id, onClick = { selectedId = op.id }, label = { Text(op.name) })
            }
        }
        if (selected != null) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while a write is running, so one tap sends one request.
                Button(enabled = !writing, onClick = {
                    writing = true
                    error = ""
                    scope.launch {
                        try {
                            // writeDiary receives the operator object captured when the button was
                            // tapped.
                            viewModel.writeDiary(selected)
                            version++
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The exception message is cut to its first 80 characters; a null
                            // message leaves only the prefix.
                            error = "日记生成失败：${e.message.orEmpty().take(80)}"
                        } finally {
                            // Runs after success, failure and cancellation alike, so the spinner
                            // goes away and the button is enabled again once the attempt ends.
                            writing = false
                        }
                    }
                }) { Text("让${selected.name}写今天的日记") }
                if (writing) CircularProgressIndicator(Modifier.padding(start = 12.dp))
            }
        }
        if (error.isNotEmpty()) Text(error, color = ErrorRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        // The empty hint is drawn above the list, which is still composed but has no items.
        if (shown.isEmpty()) {
            Text("还没有日记", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown, key = { it.id }) { diary ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(12.dp)) {
                    // This local version shadows the screen's counter. A suffix is added only from
                    // the second version on; for example, version 3 gives " · 第3版", while version
                    // 1 gives nothing.
                    val version = if (diary.version > 1) " · 第${diary.version}版" else ""
                    Text("${diary.operatorName} · ${diary.date}$version", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(diary.content, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
