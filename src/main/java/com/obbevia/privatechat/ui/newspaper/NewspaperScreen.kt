/*
 * Shows the newspaper kiosk: a catalogue with the purchase card, the production progress and the
 * bought editions, or a reader once an edition is picked. The service's state flow drives
 * everything. Each emission recomposes the list and re-runs an effect that refreshes the balance
 * and date and can open an awaited edition. The screen keeps the remaining state in remembered
 * holders: selection, topic, font size, export text and dialog flags. It passes them to the card
 * and action composables, which change them. The helpers below supply the key dialog, the retry
 * row, and the labels and menu items for the purchase card.
 */
package com.obbevia.privatechat.ui.newspaper

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.newspaper.NEWSPAPER_DISCLAIMER
import com.obbevia.privatechat.newspaper.NewspaperEdition
import com.obbevia.privatechat.newspaper.NewspaperService
import com.obbevia.privatechat.newspaper.NewspaperState
import com.obbevia.privatechat.newspaper.NewspaperTopic
import com.obbevia.privatechat.newspaper.newspaperToday
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import kotlinx.coroutines.launch
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.Surface as surface
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

/**
 * 报刊亭：目录页是今日刊的购买卡片、制报进度与已购各期；选中一期后是阅读页。
 * 购买与生成都在 [NewspaperService] 里进行，离开页面也会继续。
 */
@Composable
fun NewspaperScreen(settingsRepository: SettingsRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one service object across recompositions, so the flow collected below is not
    // swapped out on every redraw.
    val service = remember { NewspaperService.get(context, settingsRepository) }
    // Each new NewspaperState recomposes the screen and restarts the LaunchedEffect keyed on
    // state.value.
    val state = service.state.collectAsState()
    // Id of the edition being read; null shows the catalogue.
    val selected = remember { mutableStateOf<String?>(null) }
    // Compared against edition ids in the effect below; once a match appears after the run, the
    // screen opens that edition and clears this value.
    val awaitingEdition = remember { mutableStateOf("") }
    val expandedWindow = remember { mutableStateOf(false) }
    val topicMenu = remember { mutableStateOf(false) }
    // Held as the enum name and turned back into a topic with NewspaperTopic.from wherever it is
    // used.
    val topicName = remember { mutableStateOf(NewspaperTopic.GENERAL.name) }
    // Read once here and again on each state change, since a purchase changes the stored balance.
    val balance = remember { mutableIntStateOf(settingsRepository.lmb) }
    val showSettings = remember { mutableStateOf(false) }
    val showPurchase = remember { mutableStateOf(false) }
    // Re-read on each state change, so a run that crosses midnight compares editions with the new
    // date.
    val today = remember { mutableStateOf(newspaperToday()) }
    // Base reader size in sp: titles use it plus 4 and paragraphs a line height of 1.7 times it,
    // e.g. 17 gives 21 sp titles and 28.9 sp lines.
    val fontSize = remember { mutableIntStateOf(17) }
    // Handed to NewspaperActions and to saveNewspaperText, which receives it when the export
    // document is created.
    val exportText = remember { mutableStateOf("") }
    val exportMessage = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // A null uri means the picker was dismissed and nothing is written; the save runs in this
    // composition's scope.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch { saveNewspaperText(context, uri, exportText, exportMessage) }
    }
    val listState = rememberLazyListState()
    // Keyed on Unit, so the service reloads only when the screen first enters composition.
    LaunchedEffect(Unit) { service.reload() }
    // 每次状态变化都重读余额；等待中的今日刊送达后直接打开。
    LaunchedEffect(state.value) {
        balance.intValue = settingsRepository.lmb
        today.value = newspaperToday()
        // Opening waits until the run has finished and the awaited id is in the list; clearing it
        // afterwards stops the screen from reopening the edition after the reader backs out.
        if (!state.value.running && state.value.editions.any { it.id == awaitingEdition.value }) {
            selected.value = awaitingEdition.value
            awaitingEdition.value = ""
        }
    }
    // “购买报纸”回到目录顶部的购买卡片。
    LaunchedEffect(showPurchase.value) {
        // Reset to false after scrolling so that a later request changes the key and fires again.
        if (showPurchase.value) {
            // Item 0 of the catalogue list is the purchase card item.
            listState.scrollToItem(0)
            showPurchase.value = false
        }
    }
    // Enabled only while reading, so system back returns to the catalogue; otherwise back falls
    // through to the outer handler.
    BackHandler(selected.value != null) { selected.value = null }

    // Null when nothing is selected or the selected id is no longer in the list; either case shows
    // the catalogue.
    val edition = state.value.editions.find { it.id == selected.value }
    // Today's edition by date, the first if several match; null means today's issue is not bought
    // yet.
    val current = state.value.editions.firstOrNull { it.date == today.value }
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxSize().background(BG)) {
        // The header's back arrow mirrors the BackHandler: leave the reader first, leave the
        // screen only from the catalogue.
        GradientHeader("泰拉见闻报", onBack = { if (edition != null) selected.value = null else onBack() })
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (edition == null) {
                item {
                    NewspaperScreenItem(
                        shape, current, selected, state, awaitingEdition, service, expandedWindow,
                        NewspaperTopic.from(topicName.value), topicMenu, topicName, balance, showSettings, today
                    )
                }
                // Shown during a run and after a failed one, while an error message is held.
                if (state.value.running || state.value.error.isNotBlank()) item { PurchaseStatus(state, service) }
                // Keyed by id so rows keep their identity as editions are added; Compose requires
                // these keys to be unique.
                items(state.value.editions, key = { it.id }) { item ->
                    Column(
                        Modifier.fillMaxWidth().background(surface, shape).clickable { selected.value = item.id }.padding(16.dp)
                    ) {
                        Text("${item.date} · ${NewspaperTopic.from(item.topic).label}", color = textTertiary, fontSize = 12.sp)
                        // The headline is the first article's title, or blank for an edition
                        // without articles.
                        Text(item.articles.firstOrNull()?.title.orEmpty(), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                item { Text(NEWSPAPER_DISCLAIMER, color = textTertiary, fontSize = 11.sp) }
            } else {
                item {
                    Text("泰拉见闻报", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    Text("${edition.date} · ${NewspaperTopic.from(edition.topic).label} · $NEWSPAPER_DISCLAIMER", color = textTertiary, fontSize = 12.sp)
                }
                items(edition.articles) { article ->
                    Column(Modifier.fillMaxWidth().background(surface, shape).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (article.section.isNotBlank()) Text(article.section, color = primary, fontSize = 12.sp)
                        // Titles stay 4 sp above the body size when the reader changes fontSize.
                        Text(article.title, color = textPrimary, fontSize = (fontSize.intValue + 4).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                        if (article.subtitle.isNotBlank()) Text(article.subtitle, color = textSecondary, fontSize = fontSize.intValue.sp)
                        article.paragraphs.forEach {
                            Text(it, color = textPrimary, fontSize = fontSize.intValue.sp, lineHeight = (fontSize.intValue * 1.7f).sp)
                        }
                    }
                }
                item {
                    Text("现实来源", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Numbered by each source's own id, not by its position in the list.
                    edition.sources.forEach { Text("${it.id}. ${it.site} · ${it.title}", color = textTertiary, fontSize = 11.sp) }
                }
                item {
                    NewspaperActions(selected, edition, state, showPurchase, fontSize, export, exportText, exportMessage)
                }
            }
        }
    }
    // Placed after the column so the dialog overlays whichever page is showing.
    if (showSettings.value) NewspaperKeyDialog(service, showSettings)
}

/** 制报进度；失败时显示原因，可按上次的参数重试。 */
@Composable
private fun PurchaseStatus(state: State<NewspaperState>, service: NewspaperService) {
    val value = state.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (value.running) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = primary)
            Text(value.stage, color = textSecondary, fontSize = 13.sp)
        } else {
            Text(value.error, color = ErrorRed, fontSize = 13.sp)
            // The stored retry date comes before the pending one; with neither, no retry button is
            // offered.
            val retryId = value.retryDate ?: value.pendingDate
            if (retryId != null) {
                // Repeats the purchase with the stored expanded flag and topic, recovering the
                // given date.
                TextButton(onClick = {
                    service.purchase(value.retryExpanded, recoverDate = retryId, topic = NewspaperTopic.from(value.retryTopic))
                }) { Text("重试") }
            }
        }
    }
}

/** 报纸密钥：只复用 DeepSeek 官方地址的对话密钥，其他情况填写报纸专用密钥。 */
@Composable
private fun NewspaperKeyDialog(service: NewspaperService, show: MutableState<Boolean>) {
    // Both fields are read from the service once when the dialog opens; edits stay local until
    // Save passes them to saveConfiguration.
    val dedicated = remember { mutableStateOf(service.usesDedicatedKey()) }
    val key = remember { mutableStateOf(service.dedicatedKey()) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("报纸密钥") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message depends only on hasDefaultKey, not on the checkbox below.
                Text(
                    if (service.hasDefaultKey()) "已复用对话模型的 DeepSeek 官方密钥。" else "对话模型不是 DeepSeek 官方地址，报纸需要专用密钥。",
                    color = textSecondary,
                    fontSize = 13.sp
                )
                Row(
                    Modifier.toggleable(dedicated.value, role = Role.Checkbox) { dedicated.value = it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null because the toggleable Row handles the tap and the
                    // checkbox semantics for the whole line.
                    Checkbox(dedicated.value, null)
                    Text("使用报纸专用密钥")
                }
                OutlinedTextField(key.value, { key.value = it }, label = { Text("DeepSeek API Key") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                service.saveConfiguration(dedicated.value, key.value)
                show.value = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("取消") } }
    )
}

/** 购买按钮的文字：已送达时阅读，其余依次为制报中、未配置密钥、余额不足与购买。 */
@Composable
internal fun PurchaseLabel(current: NewspaperEdition?, state: State<NewspaperState>, balance: State<Int>) {
    Text(
        when {
            current != null -> "阅读今日刊"
            // A blank stage falls back to the generic producing text.
            state.value.running -> state.value.stage.ifBlank { "制报中…" }
            !state.value.ready -> "配置报纸密钥"
            // Strictly less than PRICE; a balance equal to the price can buy.
            balance.value < NewspaperService.PRICE -> "龙门币不足（需要 ${NewspaperService.PRICE}）"
            else -> "购买今日刊 · ${NewspaperService.PRICE} 龙门币"
        }
    )
}

/**
 * Label for the topic picker, showing the current preference's display label.
 */
@Composable
internal fun TopicButtonLabel(topic: NewspaperTopic) {
    Text("阅读偏好：${topic.label}")
}

@Composable
internal fun TopicMenuItems(topicName: MutableState<String>, topicMenu: MutableState<Boolean>) {
    // One item per enum entry in declaration order; choosing one stores its name and closes the
    // menu.
    NewspaperTopic.entries.forEach { topic ->
        DropdownMenuItem(text = { Text(topic.label) }, onClick = {
            topicName.value = topic.name
            topicMenu.value = false
        })
    }
}
