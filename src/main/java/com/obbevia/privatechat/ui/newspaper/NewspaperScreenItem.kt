/*
 * Draws the daily-newspaper card inside a lazy list. It shows a headline that depends on whether
 * today's edition exists, a topic picker, an option to accept the previous day's news, a main
 * action button, an optional second-purchase button, and a balance footer. Each piece of UI state
 * arrives as a caller-owned State or MutableState holder. This function writes to those holders
 * and reads `state` and `balance`, so a change to either redraws the card. Almost every control is
 * disabled while `state.value.running` is true, which keeps the topic and the window option fixed
 * during a purchase.
 */
package com.obbevia.privatechat.ui.newspaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbevia.privatechat.newspaper.NewspaperEdition
import com.obbevia.privatechat.newspaper.NewspaperService
import com.obbevia.privatechat.newspaper.NewspaperState
import com.obbevia.privatechat.newspaper.NewspaperTopic
import com.obbevia.privatechat.ui.theme.OnPrimary as onPrimary
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.Surface as surface
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

@Composable
internal fun LazyItemScope.NewspaperScreenItem(
    shape: CornerBasedShape,
    current: NewspaperEdition?,
    selected: MutableState<String?>,
    state: State<NewspaperState>,
    awaitingEdition: MutableState<String>,
    service: NewspaperService,
    expandedWindow: MutableState<Boolean>,
    topic: NewspaperTopic,
    topicMenu: MutableState<Boolean>,
    topicName: MutableState<String>,
    balance: State<Int>,
    showSettings: MutableState<Boolean>,
    today: MutableState<String>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(surface, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The headline switches only on whether `current` is null: one wording invites opening
        // today's edition, and the other says it has been delivered.
        Text(
            if (current == null) "今日刊，待你开启" else "今日刊已送达",
            color = textPrimary,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            "从现实世界的今日资讯出发，读一份发生在泰拉的新闻。",
            color = textSecondary,
            fontSize = 14.sp,
            lineHeight = 23.sp
        )
        Text(
            "读见泰拉的城市与生活。已购报纸可反复阅读，也可再买一份。",
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 22.sp
        )
        // The Box gives the DropdownMenu an anchor at the button's top-start corner. A click sets
        // `topicMenu` to true to open the menu, and a dismiss sets it back to false.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { topicMenu.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.value.running
            ) {
                TopicButtonLabel(topic)
            }
            DropdownMenu(
                expanded = topicMenu.value,
                onDismissRequest = { topicMenu.value = false }
            ) {
                TopicMenuItems(topicName, topicMenu)
            }
        }
        // The whole row is toggleable with a checkbox role, so a tap on the label also flips
        // `expandedWindow`. The Checkbox gets a null change handler, so it never handles the click
        // itself. The row and the box share the same running check.
        Row(
            Modifier.toggleable(
                value = expandedWindow.value,
                enabled = !state.value.running,
                role = Role.Checkbox,
                onValueChange = { expandedWindow.value = it }
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                expandedWindow.value,
                null,
                enabled = !state.value.running,
                colors = CheckboxDefaults.colors(checkedColor = primary)
            )
            Text("允许采用昨日资讯（本期会明确标注）", color = textSecondary, fontSize = 12.sp)
        }
        // With `current` null and `ready` true, the button needs a balance of at least 2: a
        // balance of 1 disables it and 2 enables it. When an edition exists or the service is not
        // ready, balance does not matter. Loading or running always disables the button.
        val enabled = !state.value.loading &&
            !state.value.running &&
            (current != null || !state.value.ready || balance.value >= 2)
        // The click branches follow the same order as the enable rule: open the existing edition,
        // send the user to settings, or start a purchase.
        Button(
            onClick = {
                if (current != null) {
                    selected.value = current.id
                } else if (!state.value.ready) {
                    showSettings.value = true
                } else {
                    // `today.value` is copied into `awaitingEdition` before `purchase` is called,
                    // so the value is already set when the purchase starts.
                    awaitingEdition.value = today.value
                    service.purchase(expandedWindow.value, topic = topic)
                }
            },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary)
        ) { PurchaseLabel(current, state, balance) }
        if (current != null) {
            // This local `enabled` shadows the outer one. It always requires a balance of at least
            // 2, even when `ready` is false and a click would only open settings.
            val enabled = !state.value.running &&
                !state.value.loading &&
                balance.value >= 2
            // The click passes `another = true` to `purchase`, which separates a second copy of an
            // edition already bought from a first purchase.
            Button(
                onClick = {
                    if (!state.value.ready) showSettings.value = true else service.purchase(expandedWindow.value, topic = topic, another = true)
                },
                Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = shape,
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary)
            ) { Text("再买一份") }
        }
        // The footer reads `balance.value` directly, so the displayed amount changes whenever the
        // balance state changes.
        Text(
            "余额 ${balance.value} 龙门币 · 仅点击购买才联网\n" +
                "另有 DeepSeek API 费用；生成失败不扣龙门币，已成功的 API 调用仍可能计费。",
            color = textTertiary,
            fontSize = 11.sp,
            lineHeight = 19.sp
        )
    }
}
