/*
 * Draws a top bar as one row on a vertical gradient from HeaderStart to HeaderEnd. The row holds
 * an optional back button, a bold title that takes the remaining width, and the caller's actions
 * at the end.
 */
package com.obbevia.privatechat.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.HeaderEnd
import com.obbevia.privatechat.ui.theme.HeaderStart
import com.obbevia.privatechat.ui.theme.TextPrimary

/** 页面顶栏：渐变底色上的标题；[onBack] 不为 null 时左侧有返回键。 */
@Composable
fun GradientHeader(title: String, onBack: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(HeaderStart, HeaderEnd)))
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no onBack the button is left out entirely rather than shown disabled, so the title
        // starts near the row's edge.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
            }
        }
        // The start padding makes up for the missing button: 14.dp when there is none, and only
        // 2.dp after the button's own touch area. weight(1f) lets the title take whatever width is
        // left after the other children, which pushes actions to the far end.
        Text(
            title,
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = if (onBack == null) 14.dp else 2.dp).weight(1f)
        )
        // actions has no RowScope, but whatever it emits is still placed by this Row, so several
        // icons line up horizontally after the title.
        actions()
    }
}
