/*
 * Edits the system prompt template for each scene, stored in settings. The text, the allowed
 * placeholder set and the recommended chips are all keyed on scene ("private" or "group").
 * Switching scene therefore reloads that scene's stored template and drops unsaved edits. On every
 * recomposition the placeholders in the text are extracted again, and any not allowed for the
 * scene are listed as red warnings. Save stores the text exactly as typed. "恢复默认" clears both the
 * field and the stored template.
 */
package com.obbevia.privatechat.ui.prompt

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.data.PromptPlaceholderRegistry
import com.obbevia.privatechat.shared.settings.promptPlaceholders
import com.obbevia.privatechat.shared.settings.promptTemplate
import com.obbevia.privatechat.shared.settings.savePromptTemplate
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel

/** 内置私聊提示词写成模板的样子，空白时作输入提示。 */
private const val PRIVATE_TEMPLATE_EXAMPLE = "你是{{OPERATOR_NAME}}（{{OPERATOR_TITLE}}），正在和{{USER_NAME}}私聊。\n{{OPERATOR_PERSONA}}\n" +
    "你与{{USER_NAME}}的关系：{{USER_RELATION}}\n当前时间：{{CURRENT_TIME}}。\n【近期记忆】\n{{SHORT_TERM_SUMMARY}}\n{{MODE_RULES}}"

/**
 * 提示词模板：编辑私聊或群聊的系统提示词。列出本场景推荐的占位符（点一下插入），并提示不会被替换的占位符；
 * 保存后下一次该场景的请求即按模板发出，留空保存则恢复内置提示词。
 */
@Composable
fun PromptEditorScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val settings = viewModel.settings
    val ctx = LocalContext.current
    var scene by remember { mutableStateOf("private") }
    // Keyed on scene, so the stored template is read again on each scene switch. orEmpty shows a
    // scene with no saved template as an empty field.
    var text by remember(scene) { mutableStateOf(settings.promptTemplate(scene).orEmpty()) }
    // The allowed set is computed once per scene rather than on every keystroke.
    val allowed = remember(scene) { PromptPlaceholderRegistry.allowed(scene) }
    // This is not remembered, so it is recomputed on each recomposition and the warnings track
    // every edit. Example: text containing "{{FOO}}", with FOO not in allowed, gives one warning
    // line.
    val unsupported = promptPlaceholders(text).filter { it !in allowed }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "提示词模板", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a scene id and its label. The id is the key passed to
                // promptTemplate, savePromptTemplate and the registry.
                listOf("private" to "私聊", "group" to "群聊").forEach { (id, label) ->
                    FilterChip(scene == id, { scene = id }, { Text(label) })
                }
            }
            Text(if (scene == "group") "群聊提示词" else "私聊提示词", color = TextPrimary, fontSize = 16.sp)
            Text("用 {{占位符}} 插入干员与用户的资料；留空保存则使用内置提示词。回复格式的要求会自动附在末尾。", color = TextSecondary, fontSize = 12.sp)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip appends "{{key}}" at the end of the text, not at the cursor. Tapping
                // USER_NAME on text "Hi " gives "Hi {{USER_NAME}}".
                PromptPlaceholderRegistry.recommended(scene).forEach { key ->
                    AssistChip(onClick = { text += "{{$key}}" }, label = { Text(key, fontSize = 11.sp) })
                }
            }
            // The example placeholder is supplied only for the private scene. The group scene
            // shows an empty field with no example.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 8,
                placeholder = { if (scene == "private") Text(PRIVATE_TEMPLATE_EXAMPLE, fontSize = 13.sp) }
            )
            // Warnings are informational only and do not block either button.
            unsupported.forEach { Text(PromptPlaceholderRegistry.unsupportedWarning(it), color = ErrorRed, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both the field and the stored template are set to empty, which per the header
                // means the built-in prompt is used. Unlike Save, no toast is shown.
                OutlinedButton(onClick = { text = ""; settings.savePromptTemplate(scene, "") }) { Text("恢复默认") }
                // Saves the current text even if it has unsupported placeholders or is only
                // whitespace.
                Button(onClick = {
                    settings.savePromptTemplate(scene, text)
                    Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                }) { Text("保存") }
            }
        }
    }
}
