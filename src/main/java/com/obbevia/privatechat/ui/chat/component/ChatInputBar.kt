package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.InputBg
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.Surface
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary

/**
 * 聊天输入栏：左边的“+”展开菜单（先是插入括号的“( )”，再是 [menuItems]），中间是输入框，右边是语音输入
 * （有 [onVoice] 时；录音中 [isRecording]）与发送。
 * 草稿由调用方保管：[text] 变了输入框随之更新，输入经 [onTextChange] 交回；发送只在有字且不在等回复时可点。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: (String) -> Unit,
    isLoading: Boolean,
    placeholder: String,
    menuItems: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    isRecording: Boolean = false,
    onVoice: (() -> Unit)? = null,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val tfValueState = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    LaunchedEffect(text) {
        if (tfValueState.value.text != text) tfValueState.value = TextFieldValue(text, TextRange(text.length))
    }
    Column(modifier.fillMaxWidth().background(Surface).padding(horizontal = 8.dp, vertical = 6.dp)) {
        if (menuOpen) {
            FlowRow(
                Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                MenuChip("( )", Primary) { insertBrackets(onTextChange, tfValueState) }
                menuItems()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { menuOpen = !menuOpen }) {
                Icon(if (menuOpen) Icons.Default.Close else Icons.Default.Add, contentDescription = "菜单", tint = Primary)
            }
            TextField(
                value = tfValueState.value,
                onValueChange = {
                    tfValueState.value = it
                    onTextChange(it.text)
                },
                modifier = Modifier.weight(1f).heightIn(max = 140.dp),
                placeholder = { Text(placeholder, color = TextTertiary, fontSize = 14.sp) },
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = InputBg,
                    unfocusedContainerColor = InputBg,
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                )
            )
            if (onVoice != null) {
                IconButton(onClick = onVoice) {
                    Icon(
                        if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = if (isRecording) "说完了" else "语音输入",
                        tint = if (isRecording) ErrorRed else Primary
                    )
                }
            }
            IconButton(onClick = { onSend(text.trim()) }, enabled = text.isNotBlank() && !isLoading) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (text.isNotBlank() && !isLoading) Primary else TextTertiary
                )
            }
        }
    }
}

/** 菜单里的一个小标签按钮。 */
@Composable
fun MenuChip(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label,
        color = color,
        fontSize = 13.sp,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/** 在光标处插入一对括号，光标停在括号中间（选中一段时括号插在它前面）。 */
private fun insertBrackets(onTextChange: (String) -> Unit, tfValueState: MutableState<TextFieldValue>) {
    val currentVal = tfValueState.value
    val cursorPos = currentVal.selection.start
    val text = currentVal.text
    val newText = text.substring(0, cursorPos) + "()" + text.substring(cursorPos)
    tfValueState.value = TextFieldValue(newText, TextRange(cursorPos + 1))
    onTextChange(newText)
}
