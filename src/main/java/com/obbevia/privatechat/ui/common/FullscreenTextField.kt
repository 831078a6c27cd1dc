/*
 * Shows a multi-line outlined field whose trailing icon sets a remembered flag that opens a
 * full-window dialog. The dialog holds a second field bound to the same value and onValueChange,
 * so edits in either place go through the caller's state. Closing the dialog with the system back
 * or with the header's back arrow clears the flag and leaves only the inline field.
 */
package com.obbevia.privatechat.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obbevia.privatechat.ui.editor.fieldColors
import com.obbevia.privatechat.ui.theme.BG

/**
 * 多行输入框，右上角的按钮打开全屏编辑（标题为 [title]，返回即收起）；两处编辑的是同一个值。
 */
@Composable
fun FullscreenTextField(title: String, value: String, onValueChange: (String) -> Unit, minHeight: Dp, placeholder: String) {
    // The flag lives only in this composition and, being plain remember, is not kept across
    // configuration changes. The text itself belongs to the caller, who must feed each
    // onValueChange result back into value for either field to show typing.
    var fullscreen by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        shape = RoundedCornerShape(8.dp),
        placeholder = { Text(placeholder) },
        trailingIcon = { IconButton({ fullscreen = true }) { Icon(Icons.Outlined.OpenInFull, contentDescription = "全屏编辑") } },
        colors = fieldColors()
    )
    if (fullscreen) {
        // usePlatformDefaultWidth = false lets the dialog content fill the whole window instead of
        // the platform's narrow dialog width. systemBarsPadding below keeps the header clear of
        // the status and navigation bars.
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
                GradientHeader(title = title, onBack = { fullscreen = false })
                // fillMaxSize gives the full-screen field all the space under the header. It has
                // no trailing icon, so another dialog cannot be opened from inside this one.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    placeholder = { Text(placeholder) },
                    colors = fieldColors()
                )
            }
        }
    }
}
