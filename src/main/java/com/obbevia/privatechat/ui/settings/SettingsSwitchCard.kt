/*
 * Draws one settings row with a title, a smaller description and a switch on a rounded card. The
 * whole row carries the toggleable modifier with the Switch role, so a tap anywhere calls
 * onCheckedChange with the negated checked value, and the switch only mirrors checked. The card
 * holds no state of its own. The caller must keep checked and pass the new value back, or the
 * switch will not move.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 带说明的开关卡片；整张卡片是一个开关，点哪里都切换。 */
@Composable
internal fun SettingsSwitchCard(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Clip comes before background so the card colour is cut to the rounded corners. Toggleable
    // comes before padding, so the touch area also covers the padded edge.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Card)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width the switch leaves, so a long description
        // wraps instead of pushing the switch out of the row. The end padding keeps a 12 dp gap.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = TextPrimary, fontSize = 15.sp)
            Text(description, color = TextSecondary, fontSize = 12.sp)
        }
        // onCheckedChange is null, so the switch handles no clicks itself. Each tap is handled
        // once, by the row's toggleable.
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Primary))
    }
}
