/*
 * Shows a page with two tabs. The first lists supporters from the file-level sponsors list, and
 * the second gives one line of contact guidance. The TabRow and the LazyColumn both read one
 * remembered tab index, so tapping a tab changes which items the list emits on the next
 * recomposition.
 */
package com.obbevia.privatechat.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 支持股东名单；随版本更新补入，名单为空时显示提示。 */
private val sponsors: List<Sponsor> = emptyList()

/** 感谢名单与联系方式：两个标签页，支持股东名单与联系开发者的途径。 */
@Composable
fun CreditsScreen(onBack: () -> Unit) {
    // Index 0 is the supporter tab and 1 is the contact tab, matching positions in titles. Because
    // this uses remember rather than a saveable state, it starts again at 0 whenever the screen is
    // composed anew.
    val selectedTab = remember { mutableIntStateOf(0) }
    val titles = listOf("感谢名单", "联系方式")
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "感谢名单与联系方式", onBack = onBack)
        TabRow(selectedTabIndex = selectedTab.intValue, containerColor = BG, contentColor = Primary) {
            titles.forEachIndexed { index, title ->
                Tab(selected = selectedTab.intValue == index, onClick = { selectedTab.intValue = index }, text = { SponsorTitle(title, index, selectedTab) })
            }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            if (selectedTab.intValue == 0) {
                // The placeholder item and items(sponsors) are emitted side by side. With an empty
                // list, items adds nothing, so the tab shows only this one line.
                if (sponsors.isEmpty()) item { Text("名单整理中，感谢每一位支持本应用的博士。", color = TextSecondary, fontSize = 13.sp) }
                items(sponsors) { sponsor ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        // weight(1f) lets the name column take all free width, which pushes the
                        // platform and amount text to the right edge of the row.
                        Column(Modifier.weight(1f)) {
                            Text(sponsor.name, color = TextPrimary, fontSize = 15.sp)
                            // Blank notes are skipped, so a sponsor without a note takes a single
                            // line.
                            if (sponsor.note.isNotBlank()) Text(sponsor.note, color = TextSecondary, fontSize = 12.sp)
                        }
                        // Platform and amount are joined by one space, for example "platform 10".
                        Text("${sponsor.platform} ${sponsor.amount}", color = Primary, fontSize = 13.sp)
                    }
                }
            } else {
                // The contact tab is a single fixed item with no actions.
                item {
                    Text("使用中遇到问题，可以在“发现”里找客服小罗提问。", color = TextPrimary, fontSize = 14.sp)
                }
            }
        }
    }
}
