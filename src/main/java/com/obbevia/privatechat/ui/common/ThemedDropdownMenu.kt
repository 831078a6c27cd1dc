/*
 * Wraps the Material 3 DropdownMenu and chooses its shape and border from isRhodesTerminal. The
 * container colour stays ElevatedSurface for both skins. Items passed as content are laid out in
 * the menu's column.
 */
package com.obbevia.privatechat.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.obbevia.privatechat.ui.theme.AccentBlue
import com.obbevia.privatechat.ui.theme.ElevatedSurface
import com.obbevia.privatechat.ui.theme.Stroke
import com.obbevia.privatechat.ui.theme.isRhodesTerminal

/** 终端皮肤的面板形状：左上与右下切角。 */
val terminalPanelShape = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp)

/** 随皮肤换底色、形状与描边的下拉菜单。 */
@Composable
fun ThemedDropdownMenu(expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The terminal skin gets the cut-corner panel shape and an AccentBlue border at 35% alpha. Any
    // other skin gets 12.dp rounded corners and a Stroke-coloured border.
    val terminal = isRhodesTerminal()
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = if (terminal) terminalPanelShape else RoundedCornerShape(12.dp),
        containerColor = ElevatedSurface,
        border = BorderStroke(1.dp, if (terminal) AccentBlue.copy(alpha = 0.35f) else Stroke),
        content = content
    )
}
