/*
 * Renders the controls under a newspaper edition inside a lazy list item: a purchase button, a row
 * of text buttons, an export status line and a note on the news date range. It only reads and
 * writes Compose state that the caller owns, so each button either changes that state or launches
 * the export picker. Export depends on the caller pairing the launcher with saveNewspaperText,
 * which writes whatever exportTextState holds when the result comes back.
 */
package com.obbevia.privatechat.ui.newspaper

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.newspaper.NewspaperEdition
import com.obbevia.privatechat.newspaper.NewspaperState
import com.obbevia.privatechat.ui.theme.OnPrimary as onPrimary
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

@Composable
internal fun LazyItemScope.NewspaperActions(
    selectedState: MutableState<String?>,
    edition: NewspaperEdition,
    newspaperState: State<NewspaperState>,
    showPurchaseState: MutableState<Boolean>,
    fontSizeState: MutableIntState,
    export: ManagedActivityResultLauncher<String, Uri?>,
    exportTextState: MutableState<String>,
    exportMessageState: MutableState<String>
) {
    // This is read on each composition, and the purchase button stays disabled while the newspaper
    // state reports running.
    val running = newspaperState.value.running
    // The selection is cleared before the purchase view opens, so the two changes happen together.
    Button(
        onClick = {
            selectedState.value = null
            showPurchaseState.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !running,
        colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary)
    ) { Text("购买报纸查看详细") }

    FlowRow(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center) {
        TextButton(onClick = {
            selectedState.value = null
        }) { Text("返回目录") }
        // The font size drops by one and never goes below 14, so 14 stays 14, while a size already
        // above 22 still falls by only one.
        TextButton(onClick = {
            val next = (fontSizeState.intValue - 1).coerceAtLeast(14)
            fontSizeState.intValue = next
        }) { Text("减小字号") }
        // The font size rises by one and is capped at 22, so 22 stays 22.
        TextButton(onClick = {
            val next = (fontSizeState.intValue + 1).coerceAtMost(22)
            fontSizeState.intValue = next
        }) { Text("放大字号") }
        // The text must be stored before the launch because the save step reads exportTextState
        // when the picker returns, not the edition.
        TextButton(onClick = {
            exportTextState.value = exportNewspaper(edition)
            export.launch("泰拉见闻报-${edition.id}.txt")
        }) { Text("导出本期") }
    }
    // A blank message means no export has reported yet, so nothing is shown.
    if (exportMessageState.value.isNotBlank()) {
        Text(exportMessageState.value, color = textSecondary, fontSize = 12.sp)
    }
    // When expandedWindow is set, the stated source range also includes the previous day.
    Text(
        text = if (edition.expandedWindow) "资讯取材范围：本期日期及前一日（北京时间）" else "资讯取材范围：本期日期（北京时间）",
        color = textTertiary,
        fontSize = 11.sp
    )
}
