/*
 * Shows the support chat driven by AiSupportViewModel: a greeting, a windowed list of stored
 * messages, a waiting row with a cancel button, an optional pending image and an input bar.
 * AiSupportSendTask does the sending. It receives the current text and image together with the
 * holders for the field, the image and the preparing flag. Restoring a failed question goes
 * through AiSupportRestoreDraftAction, which gets the same field and image holders. Whether a
 * reply is pending comes from the last message, not from a view-model flag: a user message with no
 * error means the question is still open.
 */
package com.obbevia.privatechat.ui.support

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.viewmodel.AiSupportMessage
import com.obbevia.privatechat.viewmodel.AiSupportViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import com.obbevia.privatechat.ui.theme.OnPrimary as onPrimary
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.Surface as surface
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary

/**
 * 客服页：问候语、可分批加载的对话记录（红包在回复里领取，失败的问题可取回重新编辑），
 * 输入栏可附一张图片；等待回复时可以取消。
 */
@Composable
fun AiSupportScreen(onBack: () -> Unit) {
    val viewModel = koinViewModel<AiSupportViewModel>()
    val settings = koinInject<SettingsRepository>()
    val messages = viewModel.messages
    val currentAgent = viewModel.currentAgent
    val input = remember { mutableStateOf("") }
    val pendingImageUri = remember { mutableStateOf("") }
    val preparingImage = remember { mutableStateOf(false) }
    // The list shows only the newest visibleCount messages, starting with 100.
    val visibleCount = remember { mutableStateOf(100) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // GetContent returns null when the picker is closed without a choice, and the previous image
    // is then kept.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) pendingImageUri.value = uri.toString()
    }
    // Remembered per view model, so every bubble gets the same callback object across
    // recompositions.
    val onClaimRedPacket = remember(viewModel) { viewModel::claimRedPacket }
    // The keys are the view model and the input holder. The image holder is not a key, but it is
    // remembered for the whole screen anyway.
    val onRestoreDraft = remember(viewModel, input) { AiSupportRestoreDraftAction(viewModel, input, pendingImageUri) }
    // 最后一条是还没有结果的问题：正在等待回复。
    val waiting = messages.value.lastOrNull()?.let { it.role == "user" && it.error.isEmpty() } == true
    // 新消息到来时滚到最后一条（前两项是问候语与“加载更早的消息”）。
    LaunchedEffect(messages.value.size) { listState.animateScrollToItem(messages.value.size.coerceAtMost(visibleCount.value) + 1) }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader("客服 · ${currentAgent.value.name}", onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Index 0 is the greeting. It is rebuilt from viewModel.greeting() whenever this item
            // recomposes.
            item {
                // 问候语不是保存的消息，id -1 与保存的消息分开。
                val greeting = AiSupportMessage(id = -1L, role = "assistant", text = viewModel.greeting())
                SupportBubble(greeting, currentAgent.value, settings.userAvatarUri, onClaimRedPacket, onRestoreDraft)
            }
            // This item exists even when its button is hidden, so the first message always sits at
            // index 2, which the scroll effect relies on. For example, with 30 messages and a
            // window of 100, the last message is at index 31, which is 30 plus 1.
            item {
                // 只有还有较早的消息没显示时才出现；每次多显示 100 条。
                if (messages.value.size > visibleCount.value) {
                    // Each tap widens the window by 100 older messages, and the window never
                    // shrinks back.
                    TextButton(onClick = { visibleCount.value += 100 }) { Text("加载更早的消息") }
                }
            }
            // Messages are keyed by id, so each bubble keeps its state when older messages are
            // loaded above it.
            items(messages.value.takeLast(visibleCount.value), key = { it.id }) { message ->
                SupportBubble(message, currentAgent.value, settings.userAvatarUri, onClaimRedPacket, onRestoreDraft)
            }
        }
        if (waiting) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${currentAgent.value.name}正在回复…", color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::cancelRequest) { Text("取消") }
            }
        }
        // A picked image is kept as its URI string, and blank means no image. 移除图片 only clears
        // that reference.
        if (pendingImageUri.value.isNotBlank()) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = pendingImageUri.value, contentDescription = "待发送的图片", modifier = Modifier.size(56.dp))
                TextButton(onClick = { pendingImageUri.value = "" }) { Text("移除图片") }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(surface).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Opens the system content picker, limited to image MIME types.
            IconButton(onClick = { pickImage.launch("image/*") }) {
                Icon(Icons.Outlined.Image, contentDescription = "发送图片", tint = primary)
            }
            OutlinedTextField(
                input.value,
                { input.value = it },
                Modifier.weight(1f),
                placeholder = { Text("描述你遇到的问题") },
                maxLines = 4
            )
            // The task takes the image URI and text as they are at the moment of the tap. The
            // field, image and preparing holders are passed in as well, so the task can change
            // them while it runs. Sending needs text or an image, no open question and no image
            // being prepared.
            Button(
                onClick = {
                    val task = AiSupportSendTask(pendingImageUri.value, viewModel, input.value, preparingImage, pendingImageUri, input)
                    scope.launch { task.send() }
                },
                enabled = !waiting && !preparingImage.value && (input.value.isNotBlank() || pendingImageUri.value.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary)
            ) { Text("发送") }
        }
    }
}
