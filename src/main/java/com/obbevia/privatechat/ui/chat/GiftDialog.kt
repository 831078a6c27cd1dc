package com.obbevia.privatechat.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.util.copyToInternalStorageAsync
import kotlinx.coroutines.launch

/**
 * 送礼物：礼物的名字，可以再选一张图片（复制进应用里存下）；[members] 不为空时（群聊）还要选收礼的成员。
 * “送出”把名字、图片的 URI（没选时为空）与选中的成员交给 [onSend]。
 */
@Composable
fun GiftDialog(members: List<Operator>, onDismiss: () -> Unit, onSend: (String, String, List<Operator>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { imageUri = copyToInternalStorageAsync(context, it) } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("送礼物") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("礼物名称") }, singleLine = true)
                TextButton(onClick = { pickImage.launch("image/*") }) { Text(if (imageUri.isBlank()) "选择图片（可不选）" else "换一张图片") }
                if (imageUri.isNotBlank()) AsyncImage(model = imageUri, contentDescription = "礼物图片", modifier = Modifier.size(96.dp))
                if (members.isNotEmpty()) Text("送给", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                members.forEach { op ->
                    val checked = op.id in chosen
                    Row(
                        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) { chosen = if (it) chosen + op.id else chosen - op.id },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(op.name, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSend(name.trim(), imageUri, members.filter { it.id in chosen }) },
                enabled = name.isNotBlank() && (members.isEmpty() || chosen.isNotEmpty())
            ) { Text("送出") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
