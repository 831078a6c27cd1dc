/*
 * Lays out story and memory settings as a scrolling column of sliders and switches backed by the
 * injected SettingsRepository. Each control starts from the property value read when it is first
 * composed and keeps its own remembered copy for display. It then writes every change straight
 * back under its key string, with no save button. RoundsCard covers integer ranges with a stepped
 * slider. SwitchSetting and the inline retry switch wrap SettingsSwitchCard with putBoolean. Each
 * call passes a key string next to the property it reads, so the two must stay paired when either
 * is renamed.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import org.koin.compose.koinInject
import kotlin.math.roundToInt

/**
 * 剧情设置：私聊请求回看的轮数、并入摘要时留作原文的轮数、摘要失败后是否自动重试，
 * 以及记忆：总开关、各来源的记忆生成、私聊与群聊的记忆归纳及其门槛、摘要游标。
 * 每次改动立即写入设置，下一次请求与上下文维护即按新值进行。
 */
@Composable
fun StorySettingsScreen(onBack: () -> Unit) {
    val settings: SettingsRepository = koinInject()
    // The retry switch keeps its state here instead of going through SwitchSetting, but it works
    // the same way: it reads its initial value once, then updates local state and calls putBoolean
    // on each toggle.
    var retry by remember { mutableStateOf(settings.summaryAutoRetryEnabled) }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "剧情设置", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The range 1..60 keeps the slider from reaching zero rounds. For example, a stored 10
            // is shown as 私聊上下文轮数：10 轮.
            RoundsCard(settings, "private_context_rounds", settings.privateContextRounds, 1..60, "私聊上下文轮数", "每次回复带上的最近对话轮数；越多越连贯，也越耗 token")
            // This range starts at 0, so keeping no raw rounds out of the summary is allowed.
            RoundsCard(settings, "private_summary_raw_tail_rounds", settings.privateSummaryRawTailRounds, 0..30, "摘要保留原文轮数", "整理近期记忆时，最近这些轮保持原文、不并入摘要")
            SettingsSwitchCard("摘要失败自动重试", "近期记忆整理失败时，稍后自动再试", retry) {
                retry = it
                settings.putBoolean("summary_auto_retry_enabled", it)
            }
            SwitchSetting(settings, "summary_cursor_enabled", settings.summaryCursorEnabled, "摘要游标", "整理近期记忆时从上次整理到的位置接着来")
            SwitchSetting(settings, "memory_v2_enabled", settings.memoryV2Enabled, "长期记忆", "从聊天、日记与动态里提取干员记住的事")
            SwitchSetting(settings, "private_memory_generation_enabled", settings.privateMemoryGenerationEnabled, "私聊记忆生成", "关闭后私聊的记忆队列暂停")
            SwitchSetting(settings, "group_memory_generation_enabled", settings.groupMemoryGenerationEnabled, "群聊记忆生成", "关闭后群聊的记忆队列暂停")
            SwitchSetting(settings, "diary_memory_generation_enabled", settings.diaryMemoryGenerationEnabled, "日记记忆生成", "关闭后日记不再写入记忆")
            SwitchSetting(settings, "moment_memory_generation_enabled", settings.momentMemoryGenerationEnabled, "动态记忆生成", "关闭后朋友圈动态不再写入记忆")
            SwitchSetting(settings, "moment_comment_memory_generation_enabled", settings.momentCommentMemoryGenerationEnabled, "评论记忆生成", "关闭后动态评论不再写入记忆")
            SwitchSetting(settings, "private_memory_promotion_enabled", settings.privateMemoryPromotionEnabled, "私聊记忆归纳", "私聊记忆攒够后归纳成总结与长期印象")
            SwitchSetting(settings, "group_memory_promotion_enabled", settings.groupMemoryPromotionEnabled, "群聊记忆归纳", "群聊记忆攒够后归纳成总结与长期印象")
            // The unit argument replaces the default 轮 with 条 because these two thresholds count
            // memory entries, not conversation rounds.
            RoundsCard(settings, "memory_v2_promote_l1_threshold", settings.memoryV2PromoteL1Threshold, 1..20, "归纳门槛", "新增这么多条具体记忆后归纳成一条总结", "条")
            RoundsCard(settings, "memory_v2_promote_l2_threshold", settings.memoryV2PromoteL2Threshold, 1..10, "印象门槛", "新增这么多条总结后改写长期印象", "条")
        }
    }
}

/** 一个开关设置，切换即保存到 [key]。 */
@Composable
private fun SwitchSetting(settings: SettingsRepository, key: String, initial: Boolean, title: String, description: String) {
    // remember has no key, so the first initial value is kept. A change made elsewhere to the same
    // setting does not refresh this switch while it stays composed.
    var checked by remember { mutableStateOf(initial) }
    // Local state is updated before the write, so the switch moves at once.
    SettingsSwitchCard(title, description, checked) {
        checked = it
        settings.putBoolean(key, it)
    }
}

/** 一项计数设置（默认按轮）：标题、当前值与滑块，拖动即保存到 [key]。 */
@Composable
internal fun RoundsCard(settings: SettingsRepository, key: String, initial: Int, range: IntRange, title: String, description: String, unit: String = "轮") {
    // Like SwitchSetting, this keeps the first initial value for as long as the card stays
    // composed.
    var value by remember { mutableIntStateOf(initial) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(horizontal = 16.dp, vertical = 12.dp)) {
        // For example, title 归纳门槛 with value 5 and unit 条 shows 归纳门槛：5 条.
        Text("$title：$value $unit", color = TextPrimary, fontSize = 15.sp)
        Text(description, color = TextSecondary, fontSize = 12.sp)
        // The slider works in floats, so each change is rounded back to an Int and saved on every
        // drag frame, not only on release. steps counts the stops between the two ends, so last −
        // first − 1 gives one stop per integer. For example, 1..20 gives 18 inner stops, or 20
        // positions in all.
        Slider(
            value = value.toFloat(),
            onValueChange = { value = it.roundToInt(); settings.putInt(key, value) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = range.last - range.first - 1
        )
    }
}
