/*
 * Edits one operator through local Compose states seeded from the passed operator, so nothing is
 * written until Save. Save builds a copy of the operator from those states and stores the volume
 * in settings as a whole percent. It then awaits saveOperator with the edited relationships and
 * the chosen knowledge base ids before calling onBack. An effect loads relationships and knowledge
 * bases once per operator id. Picking an image sets a crop target that overlays the cropper, and
 * the cropped file becomes the avatar; deletion goes through a confirm dialog and runs in the view
 * model's scope.
 */
package com.obbevia.privatechat.ui.editor

import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.Relationship
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.ImageCropper
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.util.copyToInternalStorageAsync
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.generateOperatorPromptText
import com.obbevia.privatechat.viewmodel.getSavedRelationships
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 编辑干员：头像（选图后裁剪）、名字、称号、与用户的关系、性别、简介、私聊与群聊设定（私聊设定可让对话模型按资料生成）、
 * 音色与音量、活跃度、与其他干员的关系、分配的知识库。“记忆”调 [onMemory]；保存或删除后调 [onBack]。
 */
@Composable
fun OperatorEditScreen(viewModel: MainViewModel, operator: Operator, onBack: () -> Unit, onMemory: () -> Unit) {
    // Used for the failure toast and for copying the cropped avatar into internal storage.
    val context = LocalContext.current
    // Coroutines started in this scope (save, prompt generation, avatar copy) are cancelled by
    // Compose when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // Collected so the relationship adder's candidate list follows the current operators.
    val operators by viewModel.operators.collectAsState()
    // Each field state is remembered without a key, so it is seeded from operator only when the
    // screen first composes and afterwards holds the user's edits.
    val name = remember { mutableStateOf(operator.name) }
    val title = remember { mutableStateOf(operator.title) }
    val userRelation = remember { mutableStateOf(operator.userRelation) }
    val gender = remember { mutableStateOf(operator.gender) }
    val description = remember { mutableStateOf(operator.description) }
    val privatePrompt = remember { mutableStateOf(operator.privatePrompt) }
    val groupPrompt = remember { mutableStateOf(operator.groupPrompt) }
    val voiceName = remember { mutableStateOf(operator.voiceName) }
    // The operator row has no volume column: it is kept in settings, in percent.
    val volumeKey = "voice_volume_${operator.id}"
    // Volume is stored as an integer percent with 100 as the default and edited as a fraction: a
    // stored 75 gives 0.75, and Save turns 0.75 back into 75.
    val voiceVolume = remember { mutableFloatStateOf(viewModel.settings.getInt(volumeKey, 100) / 100f) }
    val activity = remember { mutableFloatStateOf(operator.activityLevel.toFloat()) }
    val avatarUri = remember { mutableStateOf(operator.avatarUri) }
    // Non-null while the picked image waits to be cropped; the cropper overlay is shown only then.
    val cropTarget = remember { mutableStateOf<Uri?>(null) }
    // These three states start empty and are filled by the effect below.
    val relationships = remember { mutableStateOf(emptyList<Relationship>()) }
    val books = remember { mutableStateOf(emptyList<KnowledgeBase>()) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // True while a prompt request runs; it disables the generate button and changes its text.
    var generating by remember { mutableStateOf(false) }
    // Controls the delete confirmation dialog further down.
    var confirmDelete by remember { mutableStateOf(false) }
    // Keyed on the id, so the lists reload only if a different operator id is passed.
    LaunchedEffect(operator.id) {
        relationships.value = viewModel.operatorViewModel.getSavedRelationships(operator.id)
        books.value = viewModel.repository.knowledgeBases.getAll()
        // Only the knowledge base ids of the assignments are kept, as a set, so each book is
        // simply selected or not; Save turns the set into a list.
        selectedIds.value = viewModel.repository.knowledgeBases.getAssignments(operator.id).map { it.knowledgeBaseId }.toSet()
    }
    // GetContent yields null when the user backs out, which leaves cropTarget null and shows no
    // cropper.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> cropTarget.value = uri }

    Box(Modifier.fillMaxSize().background(BG)) {
        Column(Modifier.fillMaxSize()) {
            GradientHeader(title = "编辑干员", onBack = onBack)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onMemory) { Text("记忆管理") }
                Box(Modifier.weight(1f))
                // Enabled only for a non-blank name. Name, description and both prompts are saved
                // as typed, while title, relation, gender and voice name are trimmed. The volume
                // goes to settings right away, before the coroutine starts.
                Button(enabled = name.value.isNotBlank(), onClick = {
                    val edited = operator.copy(
                        name = name.value, title = title.value.trim(), userRelation = userRelation.value.trim(), gender = gender.value.trim(),
                        description = description.value, privatePrompt = privatePrompt.value, groupPrompt = groupPrompt.value,
                        voiceName = voiceName.value.trim(), activityLevel = activity.floatValue.toDouble(), avatarUri = avatarUri.value
                    )
                    viewModel.settings.putInt(volumeKey, (voiceVolume.floatValue * 100).roundToInt())
                    scope.launch {
                        // onBack waits for saveOperator to return, so the previous screen is shown
                        // only after the save.
                        viewModel.operatorViewModel.saveOperator(edited, relationships.value, selectedIds.value.toList())
                        onBack()
                    }
                }) { Text("保存") }
            }
            // One item holds the whole form, followed by one row per relationship and an item with
            // the adder and the knowledge base caption. After those come one row per knowledge
            // base and the delete button.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                item {
                    // The whole row opens the image picker, and the picked image goes through
                    // cropping before the avatar changes.
                    Row(
                        Modifier.fillMaxWidth().clickable { pickImage.launch("image/*") }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the current avatarUri state, so a new crop appears here before
                        // anything is saved.
                        OperatorAvatarImage(avatarUri = avatarUri.value, name = name.value, modifier = Modifier.size(64.dp))
                        Text("点击更换头像", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
                    }
                    EditorLabel("名字")
                    NewOperatorNameField(name)
                    EditorLabel("称号")
                    TitleTextField(title)
                    EditorLabel("与你的关系")
                    NewOperatorTitleField(userRelation)
                    EditorLabel("性别")
                    GenderTextField(gender)
                    EditorLabel("简介")
                    NewOperatorDescriptionField(description)
                    // The generate button in this row writes into privatePrompt, the field right
                    // under it.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { EditorLabel("私聊设定") }
                        // generating is set before the launch, so the button stays disabled for
                        // the whole request.
                        TextButton(enabled = !generating, onClick = {
                            generating = true
                            scope.launch {
                                // The request is built from the current, unsaved field values. On
                                // success the trimmed reply replaces the whole private prompt; any
                                // thrown error becomes a short toast with its message.
                                runCatching { viewModel.generateOperatorPromptText(promptRequest(name.value, title.value, gender.value, description.value)) }
                                    .onSuccess { privatePrompt.value = it.trim() }
                                    .onFailure { Toast.makeText(context, "生成失败：${it.message}", Toast.LENGTH_SHORT).show() }
                                // Reached after either outcome, so the button is enabled again
                                // once the request ends.
                                generating = false
                            }
                        }) { Text(if (generating) "生成中…" else "AI 生成") }
                    }
                    NewOperatorDescriptionField(privatePrompt)
                    EditorLabel("群聊设定")
                    NewOperatorDescriptionField(groupPrompt)
                    EditorLabel("音色名称")
                    VoiceNameTextField(voiceName)
                    // The label shows the fraction as a rounded percent, e.g. 0.754 shows 75%.
                    EditorLabel("语音音量 ${(voiceVolume.floatValue * 100).roundToInt()}%")
                    VoiceVolumeSlider(voiceVolume)
                    // Activity uses the same percent display: 0.4 shows 40%.
                    EditorLabel("活跃度 ${(activity.floatValue * 100).roundToInt()}%")
                    ActivitySlider(activity)
                    EditorLabel("关系")
                }
                // Rows are keyed by the related operator's id; the adder replaces any entry for
                // the same operator, so keys stay unique.
                items(relationships.value, key = { it.relatedOperatorId }) { rel ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${rel.relatedOperatorName} · ${rel.type}", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Removal changes only the local list; nothing is stored until Save.
                        IconButton(onClick = { relationships.value = relationships.value - rel }) {
                            Icon(Icons.Filled.Close, contentDescription = "删除关系")
                        }
                    }
                }
                item {
                    // This operator is left out of the candidates. Adding drops any existing
                    // relationship with the chosen operator and appends the new one. Each other
                    // operator therefore has at most one entry, and choosing an already listed
                    // operator replaces its old type.
                    RelationshipAdder(operators.filter { it.id != operator.id }) { other, type ->
                        relationships.value = relationships.value.filter { it.relatedOperatorId != other.id } +
                            Relationship(operatorId = operator.id, relatedOperatorId = other.id, relatedOperatorName = other.name, type = type)
                    }
                    // The caption changes when no knowledge base exists.
                    EditorLabel(if (books.value.isEmpty()) "知识库（暂无）" else "知识库")
                }
                items(books.value, key = { it.id }) { book ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = KnowledgeBaseRowClick(selectedIds, book)), verticalAlignment = Alignment.CenterVertically) {
                        // The checked state comes from selectedIds; the row click and the checkbox
                        // both get handlers built from the same selectedIds and book.
                        Checkbox(checked = book.id in selectedIds.value, onCheckedChange = KnowledgeBaseCheckToggle(selectedIds, book))
                        Text(book.name, color = TextPrimary, fontSize = 14.sp)
                    }
                }
                item {
                    // Only opens the confirmation dialog; the deletion itself happens there.
                    TextButton(onClick = { confirmDelete = true }, modifier = Modifier.padding(vertical = 16.dp)) {
                        Text("删除干员", color = ErrorRed)
                    }
                }
            }
        }
        // Drawn after the Column inside the same Box, so the cropper covers the form while
        // cropTarget is set.
        cropTarget.value?.let { target ->
            ImageCropper(
                imageUri = target,
                onCropped = { cropped ->
                    scope.launch {
                        // cropTarget is cleared only after the copy returns, so the cropper stays
                        // until the new avatar path is set; Cancel clears it at once and keeps the
                        // old avatar.
                        avatarUri.value = copyToInternalStorageAsync(context, cropped)
                        cropTarget.value = null
                    }
                },
                onCancel = { cropTarget.value = null }
            )
        }
    }
    // The dialog text uses operator.name as passed in, not the edited name.
    if (confirmDelete) {
        // Confirming calls onBack without waiting for the deletion, which keeps running in the
        // view model scope.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除干员") },
            text = { Text("${operator.name}及其关系和私聊记录将被删除。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    // In the view model's scope: leaving this page must not cancel the deletion.
                    viewModel.viewModelScope.launch { viewModel.operatorViewModel.deleteOperator(operator.id) }
                    onBack()
                }) { Text("删除", color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } }
        )
    }
}

/** 请对话模型按资料写私聊设定的提示。 */
private fun promptRequest(name: String, title: String, gender: String, description: String) =
    "请为角色扮演聊天写一段角色设定，用第二人称（“你是……”），写清性格、说话方式和与博士的相处方式，" +
        "300字以内，只输出设定正文。\n名字：$name\n称号：$title\n性别：$gender\n简介：$description"

/** 新关系一行：选一位干员、填关系，“添加”交给 [onAdd]。 */
@Composable
private fun RelationshipAdder(candidates: List<Operator>, onAdd: (Operator, String) -> Unit) {
    // Visibility of the drop-down list of operators.
    var menuOpen by remember { mutableStateOf(false) }
    // The chosen operator; null until one is picked, and reset to null after each add.
    var other by remember { mutableStateOf<Operator?>(null) }
    val type: MutableState<String> = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            // The button text shows the chosen operator's name, or the prompt to choose one.
            TextButton(onClick = { menuOpen = true }) { Text(other?.name ?: "选择干员") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Picking an entry both sets the choice and closes the menu.
                candidates.forEach { op ->
                    DropdownMenuItem(text = { Text(op.name) }, onClick = { other = op; menuOpen = false })
                }
            }
        }
        // Free text for the relationship type; it is trimmed when added.
        OutlinedTextField(
            value = type.value,
            onValueChange = { type.value = it },
            placeholder = { Text("关系，如：同事", color = DesignTokens.TextSubtle) },
            singleLine = true,
            modifier = Modifier.weight(1f),
            colors = fieldColors(),
        )
        // Enabled only with an operator chosen and a non-blank type; the elvis return guards the
        // null case inside the lambda. After onAdd both inputs reset, ready for the next
        // relationship.
        TextButton(enabled = other != null && type.value.isNotBlank(), onClick = {
            onAdd(other ?: return@TextButton, type.value.trim())
            other = null
            type.value = ""
        }) { Text("添加") }
    }
}

/**
 * Caption above each editor field, with more space above than below so it sits closer to its own
 * field.
 */
@Composable
internal fun EditorLabel(text: String) {
    Text(text, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}
