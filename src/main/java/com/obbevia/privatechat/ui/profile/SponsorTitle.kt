/*
 * Draws a sponsor tab's label in bold only when the shared selected index equals this tab's index.
 */
package com.obbevia.privatechat.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun SponsorTitle(title: String, index: Int, selectedTab: MutableIntState) {
    // Reading intValue here makes the label recompose whenever the selection changes.
    Text(title, fontSize = 13.sp, fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal)
}
