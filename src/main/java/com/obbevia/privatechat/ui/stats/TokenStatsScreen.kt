/*
 * Reads the per-category token counters from settings and shows the total, then one card per
 * display group with its share bar and its input/output split. loadTokenCategories turns the
 * stored set of raw categories into these groups. Entries in knownCategories merge their listed
 * raw categories under one name and colour, and every other raw category becomes its own grey
 * group. The screen loads the data once when it enters composition, so usage recorded while it is
 * open appears only after it is reopened.
 */
package com.obbevia.privatechat.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.InputBg
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import org.koin.compose.koinInject

/** 用量记录的类别（trackTokens 的 category）归入的显示类别；不在表里的各自成一类。 */
private val knownCategories = listOf(
    Triple(listOf("private"), "私聊", Color(0xFF4A7FDC)),
    Triple(listOf("group"), "群聊", Color(0xFF34C759)),
    Triple(listOf("inner_monologue"), "内心独白", Color(0xFF5AC8FA)),
    Triple(listOf("support"), "客服", Color(0xFFFF9500)),
    Triple(listOf("Galgame", "GalgameJudge"), "Galgame", Color(0xFFAF52DE)),
)

/** 按类别汇总 SharedUtils.trackTokens 记下的估算用量，多的在前。 */
private fun loadTokenCategories(settings: SettingsRepository): List<TokenCategory> {
    // token_usage_keys lists the raw category names that have counters. Each name n has its counts
    // under token_usage_in_n and token_usage_out_n.
    val keys = settings.getStringSet("token_usage_keys")
    // Known groups keep only the members that appear in keys. The remaining keys, sorted by name,
    // become one-member grey groups named after themselves. For example, keys {private, Galgame,
    // foo} give 私聊 [private], Galgame [Galgame] and foo [foo], while the other known groups end up
    // empty.
    val groups = knownCategories.map { (members, name, color) -> Triple(members.filter { it in keys }, name, color) } +
        (keys - knownCategories.flatMap { it.first }.toSet()).sorted().map { Triple(listOf(it), it, Color(0xFF8E8E93)) }
    // Empty groups are dropped. Counts are summed as Long and then converted to Int. Groups are
    // ordered by input plus output, largest first, and groups with equal totals keep the order
    // built above, because sortedByDescending is stable.
    return groups.filter { it.first.isNotEmpty() }.map { (members, name, color) ->
        val input = members.sumOf { settings.getLong("token_usage_in_$it", 0L) }.toInt()
        val output = members.sumOf { settings.getLong("token_usage_out_$it", 0L) }.toInt()
        TokenCategory(members, name, input + output, color, input, output)
    }.sortedByDescending { it.tokens }
}

/** 用量统计：各功能估算消耗的 token，总数与各类别的占比、输入输出。 */
@Composable
fun TokenStatsScreen(onBack: () -> Unit) {
    val settings: SettingsRepository = koinInject()
    // remember has no key, so the counters are read only once while the screen stays composed.
    val categories = remember { loadTokenCategories(settings) }
    val total = categories.sumOf { it.tokens }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "用量统计", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("累计约 $total tokens", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("按字数估算，与服务商账单可能略有出入。", color = TextSecondary, fontSize = 12.sp)
            // This empty-state text appears when no category has a recorded key.
            if (categories.isEmpty()) Text("还没有用量记录", color = TextSecondary, fontSize = 14.sp)
            categories.forEach { category ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(category.color))
                        Text(category.name, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(start = 8.dp))
                        Text("${category.tokens}", color = TextPrimary, fontSize = 15.sp)
                    }
                    Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(InputBg)) {
                        // The inner bar's width is the category's share of the total. For example,
                        // 300 of 1200 tokens fills 0.25 of the track. A total of 0 gives an empty
                        // bar instead of dividing by zero.
                        Box(Modifier.fillMaxWidth(if (total == 0) 0f else category.tokens.toFloat() / total).height(6.dp).background(category.color))
                    }
                    Text("输入 ${category.inputTokens} · 输出 ${category.outputTokens}", color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
