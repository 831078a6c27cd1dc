/*
 * Renders a text button whose click only writes two caller-owned states, so the surrounding screen
 * reacts through recomposition rather than through a callback.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obbevia.privatechat.data.backup.OperatorImportMode

// 全部替换按钮组件：切换为全部替换模式并进入目标角色选择
@Composable
internal fun FullReplaceButton(
    operatorImportMode: MutableState<OperatorImportMode>,
    selectingUpdateTarget: MutableState<Boolean>
) {
    // The keyless remember builds the lambda once, so it keeps the state objects passed on first
    // composition.
    val onClick: () -> Unit = remember {
        {
            operatorImportMode.value = OperatorImportMode.FULL_REPLACE
            selectingUpdateTarget.value = true
        }
    }
    TextButton(onClick = onClick) {
        Text("全部替换")
    }
}
