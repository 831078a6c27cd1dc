/*
 * Draws the top item of the message list: an 8 dp spacer that is always present, plus a centred 12
 * sp hint in TextTertiary colour only while older messages are loading.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.TextTertiary

/**
 * 列表顶部的留白；正在加载更早的消息时显示加载提示。
 */
@Composable
internal fun LazyItemScope.MessageListLoadingItem(isLoadingOlder: Boolean) {
    // The spacer is emitted in both states, so the item keeps some height even when nothing is
    // loading.
    Spacer(Modifier.height(8.dp))
    // The hint text adds its own 8 dp of vertical padding.
    if (isLoadingOlder) {
        Text(
            text = "加载历史消息...",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = TextTertiary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
