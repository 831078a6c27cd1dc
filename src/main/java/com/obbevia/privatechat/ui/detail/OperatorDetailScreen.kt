/*
 * Builds one operator's profile from three sources: the Operator passed in, the session list
 * collected from the view model's app state, and gift records loaded from the repository. Group
 * memberships are worked out again on every recomposition by filtering sessions. Gifts are held in
 * local state and reloaded whenever the operator id or the version counter changes. Clearing takes
 * three steps in order: a confirm dialog, then the view model's clear call, then a version bump
 * that triggers the reload. The lazy list alternates fixed item blocks with keyed rows for groups
 * and gifts.
 */
package com.obbevia.privatechat.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.db.Gift_records
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.clearGiftWallForOperator
import kotlinx.coroutines.launch

/**
 * 干员资料页：头像、称号与简介，当前状态（位置、活动、心情、好感、龙门币），所在的群聊
 * （点开调 [onGroupChat]，传群名和群 id），礼物墙（可清空）；“发消息”调 [onChat]。
 */
@Composable
fun OperatorDetailScreen(
    viewModel: MainViewModel,
    op: Operator,
    onBack: () -> Unit,
    onChat: (Operator) -> Unit,
    onGroupChat: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sessions by viewModel.appState.allSessions.collectAsState()
    // A session counts as a group only if its operatorId begins with "group" and op.id is an exact
    // entry of the comma-separated members. For example, members "a,b" matches id "b" but not
    // "bb".
    val groups = sessions.filter { it.operatorId.startsWith("group") && op.id in it.members.split(',') }
    // Starts empty, so the wall shows zero gifts until the first load finishes.
    var gifts by remember { mutableStateOf(emptyList<Gift_records>()) }
    // Bumped after clearing, so the wall is read again.
    var giftsVersion by remember { mutableIntStateOf(0) }
    var confirmClear by remember { mutableStateOf(false) }
    // Keyed on both values, so opening a different operator or bumping the version cancels any
    // running load and starts a fresh query.
    LaunchedEffect(op.id, giftsVersion) { gifts = viewModel.repository.getGiftsByOperator(op.id) }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = op.name, onBack = onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The header, description, status card and group-section title share one item, which
            // scrolls together with the keyed rows below it.
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OperatorAvatarImage(avatarUri = op.avatarUri, name = op.name, modifier = Modifier.size(72.dp))
                    Column(Modifier.weight(1f).padding(start = 14.dp)) {
                        Text(op.name, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (op.title.isNotBlank()) Text(op.title, color = TextSecondary, fontSize = 14.sp)
                        if (op.gender.isNotBlank()) Text(op.gender, color = TextTertiary, fontSize = 12.sp)
                    }
                    Button(onClick = { onChat(op) }) { Text("发消息") }
                }
                if (op.description.isNotBlank()) Text(op.description, color = TextPrimary, fontSize = 14.sp)
                DetailSection("状态")
                DetailCard {
                    InfoRow("位置", op.location)
                    InfoRow("活动", op.activity)
                    InfoRow("心情", op.emotion)
                    // Numeric fields are shown with plain toString, with no grouping or units.
                    InfoRow("好感", op.intimacy.toString())
                    InfoRow("龙门币", op.lmb.toString())
                }
                DetailSection("所在群聊")
                if (groups.isEmpty()) Text("未加入群聊", color = TextTertiary, fontSize = 13.sp)
            }
            // Rows are keyed by session id, and LazyColumn requires keys to be unique within the
            // list. A tap passes the session's operatorName as the group name and its id as the
            // group id.
            items(groups, key = { it.id }) { group ->
                Row(
                    Modifier.fillMaxWidth().clickable { onGroupChat(group.operatorName, group.id) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OperatorAvatarImage(avatarUri = group.avatarUri, name = group.operatorName, modifier = Modifier.size(40.dp))
                    Text(group.operatorName, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The section title sits in a weighted column so that the clear button, shown
                    // only when gifts exist, stays at the right end.
                    Column(Modifier.weight(1f)) { DetailSection("礼物墙（${gifts.size}）") }
                    if (gifts.isNotEmpty()) TextButton(onClick = { confirmClear = true }) { Text("清空礼物墙", color = ErrorRed) }
                }
                if (gifts.isEmpty()) Text("还没有收到礼物", color = TextTertiary, fontSize = 13.sp)
            }
            // Gifts are keyed by record id, so two gifts with the same name still get separate
            // cards.
            items(gifts, key = { it.id }) { gift ->
                DetailCard {
                    Text(gift.giftName, color = TextPrimary, fontSize = 15.sp)
                    Text("来自 ${gift.senderName}", color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    // Tapping outside the dialog or choosing cancel only closes it; nothing is deleted.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("清空礼物墙") },
            text = { Text("${op.name}收到的礼物记录将全部删除。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    scope.launch {
                        // The version bump comes after the clear call completes, so the reload
                        // runs only once the clearing has finished.
                        viewModel.clearGiftWallForOperator(op.id)
                        giftsVersion++
                    }
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } }
        )
    }
}

/**
 * Section heading with fixed spacing above and below, used between the blocks of the page.
 */
@Composable
private fun DetailSection(title: String) {
    Text(title, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
}

/**
 * Modifier order matters here: outer bottom padding separates cards, clip comes before background
 * so the rounded corners show, and inner padding keeps the content inside the card. Children are
 * spaced 4.dp apart.
 */
@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(Card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) { content() }
}

/**
 * The label takes the remaining width, so the value sits at the right edge at its natural width.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = TextPrimary, fontSize = 14.sp)
    }
}
