/*
 * Edits one group session, or builds a new one, in local Compose state and writes it to the
 * repository on save. For an existing group, a keyed effect fills the form once the operator list
 * is available, resolving member ids to operators. Saving inserts the session, stores the
 * auto-chat flag, bumps the group's auto-chat revision, and refreshes scheduling and the session
 * list; only then does it return. Deleting removes group memory and the session record, turns auto
 * chat off and refreshes the scheduler for this group.
 */
package com.obbevia.privatechat.ui.group

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obbevia.privatechat.automation.GroupAutoChatScheduler
import com.obbevia.privatechat.shared.data.deleteGroupChatMemoryByGroupId
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.ImageCropper
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.refreshAutoGroupChats
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 群聊资料：[groupId] 为 null 时新建群，否则编辑这个群——群名、群头像、群规、成员（可禁言）、自动群聊开关，
 * 编辑时还可删除群。保存或删除后调 [onBack]。
 */
@Composable
fun GroupEditScreen(viewModel: MainViewModel, groupId: String? = null, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = viewModel.settings
    val repository = viewModel.repository
    val operators by viewModel.operators.collectAsState()
    val name = remember { mutableStateOf("") }
    // Held as MutableState objects so saveGroupAvatar can write avatarUri and cropTarget directly.
    val avatarUri = remember { mutableStateOf("") }
    val rules = remember { mutableStateOf("") }
    val cropTarget = remember { mutableStateOf<Uri?>(null) }
    // Order here is the order saved: stored order for loaded members, then additions in tap order.
    var members by remember { mutableStateOf(emptyList<MemberState>()) }
    // Set on the first successful load; it also keeps the load from running again.
    var existing by remember { mutableStateOf<ChatSession?>(null) }
    // Read from settings once; a new group starts with auto chat off.
    var autoChat by remember { mutableStateOf(groupId != null && settings.isGroupAutoChatEnabled(groupId)) }
    var confirmDelete by remember { mutableStateOf(false) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> cropTarget.value = uri }

    LaunchedEffect(groupId, operators) {
        // Waits for operators because members are resolved against them. Once existing is set,
        // later operator emissions no longer overwrite edits.
        if (groupId == null || existing != null || operators.isEmpty()) return@LaunchedEffect
        // A missing session leaves the form empty and existing null, so the next operators change
        // retries.
        val session = repository.getSession(groupId) ?: return@LaunchedEffect
        existing = session
        name.value = session.operatorName
        avatarUri.value = session.avatarUri
        rules.value = session.rules
        // An empty mutedMembers string yields a set holding one empty id, which matches no member.
        val muted = session.mutedMembers.split(',').map { it.trim() }.toSet()
        // Ids with no matching operator are dropped. For example, members "a, b, x" with no
        // operator x give two rows, and saving then leaves x out.
        members = session.members.split(',').map { it.trim() }.mapNotNull { id -> operators.find { it.id == id }?.let { MemberState(it, id in muted) } }
    }

    // Reloads every session into appState, passing the hidden ids.
    suspend fun refreshSessions() = viewModel.appState.refreshAllSessions(repository.getAllSessionsSync(), settings.hiddenIds)

    Box(Modifier.fillMaxSize().background(BG)) {
        Column(Modifier.fillMaxSize()) {
            GradientHeader(title = if (groupId == null) "新建群聊" else "群聊设置", onBack = onBack)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the avatar picks an image for cropping; a blank name shows 群 as the
                    // placeholder label.
                    OperatorAvatarImage(avatarUri.value, name.value.ifBlank { "群" }, Modifier.size(56.dp).clickable { pickAvatar.launch("image/*") })
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("群名") },
                        singleLine = true,
                        modifier = Modifier.padding(start = 12.dp).weight(1f)
                    )
                }
                OutlinedTextField(
                    value = rules.value,
                    onValueChange = { rules.value = it },
                    label = { Text("群规") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("自动群聊", color = TextPrimary, modifier = Modifier.weight(1f))
                    Switch(checked = autoChat, onCheckedChange = { autoChat = it })
                }
                Text("成员", color = TextSecondary, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                operators.forEach { op ->
                    val member = members.find { it.op.id == op.id }
                    // Adds a fresh MemberState(op) when absent; otherwise removes the operator,
                    // which also drops its mute flag.
                    val toggle = { members = if (member == null) members + MemberState(op) else members.filterNot { it.op.id == op.id } }
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = member != null, onCheckedChange = { toggle() })
                        Text(op.name, color = TextPrimary, modifier = Modifier.weight(1f))
                        if (member != null) {
                            // Flips muted for this member only, by copy.
                            TextButton(onClick = { members = members.map { if (it.op.id == op.id) it.copy(muted = !it.muted) else it } }) {
                                Text(if (member.muted) "解除禁言" else "禁言")
                            }
                        }
                    }
                }
                // Needs a non-blank name and at least one member.
                Button(
                    enabled = name.value.isNotBlank() && members.isNotEmpty(),
                    onClick = {
                        scope.launch {
                            // A new group gets a random id prefixed with group_.
                            val id = groupId ?: "group_${UUID.randomUUID()}"
                            // An existing session is copied, so fields not edited here keep their
                            // values. Name and rules are trimmed, and members and muted members
                            // are stored as comma-joined ids.
                            repository.insertSession(
                                (existing ?: ChatSession(id, id, name.value)).copy(
                                    operatorName = name.value.trim(),
                                    avatarUri = avatarUri.value,
                                    rules = rules.value.trim(),
                                    members = members.joinToString(",") { it.op.id },
                                    mutedMembers = members.filter { it.muted }.joinToString(",") { it.op.id },
                                )
                            )
                            // 群设置改了：按旧设置排下的自动群聊轮次作废，按新设置重排。
                            settings.putBoolean("group_auto_chat_enabled_$id", autoChat)
                            // Increments the stored revision, e.g. 3 to 4. Both keys are written
                            // before refreshAutoGroupChats runs.
                            settings.putLong("group_auto_chat_revision_$id", settings.getGroupAutoChatRevision(id) + 1)
                            viewModel.refreshAutoGroupChats()
                            // Sessions are refreshed before onBack, so the list already shows the
                            // change.
                            refreshSessions()
                            onBack()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)
                ) { Text(if (groupId == null) "创建" else "保存") }
                // Deleting is offered only for an existing group.
                if (groupId != null) {
                    TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("删除群聊", color = ErrorRed) }
                }
            }
        }
        // The avatar cropper overlays the form. saveGroupAvatar receives avatarUri and cropTarget
        // to update, and cancel clears the target.
        cropTarget.value?.let { target ->
            ImageCropper(
                imageUri = target,
                onCropped = { scope.launch { saveGroupAvatar(context, it, avatarUri, cropTarget) } },
                onCancel = { cropTarget.value = null }
            )
        }
    }

    // Shown only while editing an existing group.
    if (confirmDelete && groupId != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除群聊") },
            text = { Text("群聊「${name.value}」的消息和群聊记忆都会删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // Deletion order: group memory first, then deleteDiagnosticSession, then
                        // auto chat is switched off before the scheduler refresh.
                        repository.memoryV2.deleteGroupChatMemoryByGroupId(groupId)
                        repository.deleteDiagnosticSession(groupId)
                        settings.putBoolean("group_auto_chat_enabled_$groupId", false)
                        // Runs after the flag is set to false, and is limited to this group's id.
                        GroupAutoChatScheduler.refresh(context, settings, listOf(groupId))
                        refreshSessions()
                        onBack()
                    }
                }) { Text("删除", color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } }
        )
    }
}
