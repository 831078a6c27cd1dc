/*
 * Lists every operator's long-term impression of the user, lets the user rewrite or delete each
 * one, and opens a chat when an operator's name is tapped. The impressions live in local Compose
 * state and are fetched through getCurrentImpressions whenever the collected operator list
 * changes. Edits go through two state holders: editing holds the item being changed, and the
 * dialog exists only while it is non-null; editContent holds the draft text. Saving and deleting
 * run in the screen's coroutine scope, and the reload helpers receive the state holders so they
 * can replace the list.
 */
package com.obbevia.privatechat.ui.impressions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.editor.fieldColors
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.getCurrentImpressions
import kotlinx.coroutines.launch

/**
 * 印象：各干员心中对用户的长期印象（由记忆逐级归纳而来），可改写或删除；点干员名字打开与其的私聊。
 */
@Composable
fun ImpressionsScreen(viewModel: MainViewModel, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // The scope is tied to this composition, so a save or delete still running when the screen
    // leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    val operators = viewModel.operators.collectAsState().value
    // Starts empty, so the "no impressions yet" text shows until the first fetch finishes.
    val impressions = remember { mutableStateOf(emptyList<MemoryItem>()) }
    // Non-null while the edit dialog is open; it also tells the save action which stored item to
    // change.
    val editing = remember { mutableStateOf<MemoryItem?>(null) }
    // Holds the draft separately from the item, so typing in the dialog does not touch the listed
    // impression until a save.
    val editContent = remember { mutableStateOf("") }
    // Keyed on the operator list, so the fetch reruns on first composition and whenever operators
    // are added, removed or renamed. Other changes to impressions are reloaded by the delete and
    // update helpers.
    LaunchedEffect(operators) { impressions.value = viewModel.getCurrentImpressions() }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "干员印象", onBack = onBack)
        // The hint is drawn above the list rather than instead of it; the LazyColumn is still
        // composed, just with no items.
        if (impressions.value.isEmpty()) {
            Text("干员们还没有形成对你的印象", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by impression id, so after a reload each row keeps its state even when
            // neighbouring rows have been removed.
            items(impressions.value, key = { it.id }) { entry ->
                val name = operators.find { it.id == entry.ownerId }?.name ?: entry.ownerId
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                        // Only the name text is clickable, not the whole card. It passes the name
                        // shown, which is the owner id itself when no operator with that id
                        // exists.
                        Text(name, color = Primary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onOpen(name) })
                        Text(entry.content, color = TextPrimary, fontSize = 14.sp)
                    }
                    // The draft is filled before editing is set, so the dialog opens with the
                    // current text already in place.
                    IconButton(onClick = { editContent.value = entry.content; editing.value = entry }) {
                        Icon(Icons.Filled.Edit, contentDescription = "编辑印象")
                    }
                    // No confirmation step: deletion starts on the first tap, and the helper
                    // receives the list state so it can refresh the rows.
                    IconButton(onClick = { scope.launch { deleteImpressionAndReload(viewModel, entry, impressions) } }) {
                        Icon(Icons.Filled.Delete, contentDescription = "删除印象", tint = ErrorRed)
                    }
                }
            }
        }
    }
    // The dialog is composed only while an item is being edited. Save stays disabled for blank
    // text, and the update helper receives the editing state as well, so the dialog closes only
    // when that state is cleared.
    editing.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("编辑印象") },
            text = { OutlinedTextField(value = editContent.value, onValueChange = { editContent.value = it }, minLines = 3, colors = fieldColors()) },
            confirmButton = {
                TextButton(enabled = editContent.value.isNotBlank(), onClick = {
                    scope.launch { updateImpressionAndReload(viewModel, entry, editContent, impressions, editing) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("取消") } }
        )
    }
}
