/*
 * Composable form for creating an operator. Three text states feed the editor fields. The create
 * button builds an Operator with a fresh random UUID and saves it in a coroutine. Only after the
 * save returns does it call onBack, so the caller decides where to go next.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.editor.EditorLabel
import com.obbevia.privatechat.ui.editor.NewOperatorDescriptionField
import com.obbevia.privatechat.ui.editor.NewOperatorNameField
import com.obbevia.privatechat.ui.editor.NewOperatorTitleField
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.util.UUID
import kotlinx.coroutines.launch

/** 新建干员：填名字、称号和简介，“创建”存下新干员（出现在通讯录里）后调 [onBack]。 */
@Composable
fun NewOperatorScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Tied to this composable, so a save that is still running is cancelled if the form leaves
    // composition first.
    val scope = rememberCoroutineScope()
    // Each field starts empty and lives only as long as the form; nothing is kept if the user
    // backs out.
    val name = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "新建干员", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            EditorLabel("名字")
            NewOperatorNameField(name)
            EditorLabel("称号")
            NewOperatorTitleField(title)
            EditorLabel("简介")
            NewOperatorDescriptionField(description)
            // Disabled while the name is blank or only whitespace; on create the title is trimmed,
            // but the name and description are stored exactly as typed.
            Button(
                enabled = name.value.isNotBlank(),
                onClick = {
                    val operator = Operator(UUID.randomUUID().toString(), name.value, title = title.value.trim(), description = description.value)
                    scope.launch {
                        // Saved with two empty lists; if the save throws, onBack is never reached.
                        viewModel.operatorViewModel.saveOperator(operator, emptyList(), emptyList())
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)
            ) { Text("创建") }
        }
    }
}
