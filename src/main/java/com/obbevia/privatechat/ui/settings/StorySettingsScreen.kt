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
 * 剧情设置：私聊请求回看的轮数、并入摘要时留作原文的轮数、摘要失败后是否自动重试。
 * 每次改动立即写入设置，下一次请求与上下文维护即按新值进行。
 */
@Composable
fun StorySettingsScreen(onBack: () -> Unit) {
    val settings: SettingsRepository = koinInject()
    var retry by remember { mutableStateOf(settings.summaryAutoRetryEnabled) }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "剧情设置", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RoundsCard(settings, "private_context_rounds", settings.privateContextRounds, 1..60, "私聊上下文轮数", "每次回复带上的最近对话轮数；越多越连贯，也越耗 token")
            RoundsCard(settings, "private_summary_raw_tail_rounds", settings.privateSummaryRawTailRounds, 0..30, "摘要保留原文轮数", "整理近期记忆时，最近这些轮保持原文、不并入摘要")
            SettingsSwitchCard("摘要失败自动重试", "近期记忆整理失败时，稍后自动再试", retry) {
                retry = it
                settings.putBoolean("summary_auto_retry_enabled", it)
            }
        }
    }
}

/** 一项轮数设置：标题、当前值与滑块，拖动即保存到 [key]。 */
@Composable
private fun RoundsCard(settings: SettingsRepository, key: String, initial: Int, range: IntRange, title: String, description: String) {
    var value by remember { mutableIntStateOf(initial) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text("$title：$value 轮", color = TextPrimary, fontSize = 15.sp)
        Text(description, color = TextSecondary, fontSize = 12.sp)
        Slider(
            value = value.toFloat(),
            onValueChange = { value = it.roundToInt(); settings.putInt(key, value) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = range.last - range.first - 1
        )
    }
}
