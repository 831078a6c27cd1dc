/*
 * Builds the three home tabs as Compose screens that share one frame: TabColumn stacks a gradient
 * header over the tab's content, and ListRow draws every avatar row. ChatsTab and ContactsTab
 * collect StateFlows from MainViewModel with collectAsState, so each new emission recomposes their
 * lists. DiscoverTab only renders the entries and click handlers it is given. Clicks go straight
 * to the caller's lambdas. Two private helpers turn a session's comma-separated member string into
 * a count and its last-activity millis into a short time label.
 */
package com.obbevia.privatechat.ui.home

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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.settings.SettingEntry
import com.obbevia.privatechat.ui.settings.SettingItem
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** “会话”标签：会话列表里可见的会话，顺序同仓库（置顶的在前，其余按最近活动）；点击打开私聊或群聊。 */
@Composable
internal fun ChatsTab(viewModel: MainViewModel, onOpen: (ChatSession) -> Unit) {
    // collectAsState subscribes for as long as the tab is composed, so every new session list from
    // the app state redraws the rows in the order the flow delivers them.
    val sessions by viewModel.appState.sessions.collectAsState()
    TabColumn("会话") {
        // An empty list shows a one-line hint instead of an empty LazyColumn, so the tab never
        // looks blank.
        if (sessions.isEmpty()) {
            EmptyHint("暂无会话")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by session id lets rows keep their identity when sessions are reordered;
                // ids must be unique, because LazyColumn rejects duplicate keys.
                items(sessions, key = { it.id }) { session ->
                    ListRow(session.avatarUri, session.operatorName, session.lastMessage, sessionTime(session.lastTime)) { onOpen(session) }
                }
            }
        }
    }
}

/** “通讯录”标签：顶栏有新建干员、新建群聊两个入口；群聊（含会话列表里隐藏的）在前，干员在后。 */
@Composable
internal fun ContactsTab(
    viewModel: MainViewModel,
    actions: List<Pair<SettingEntry, () -> Unit>>,
    onGroup: (ChatSession) -> Unit,
    onOperator: (Operator) -> Unit,
) {
    val operators by viewModel.operators.collectAsState()
    val sessions by viewModel.appState.allSessions.collectAsState()
    // Groups are read from allSessions rather than sessions, so a group hidden from the chat list
    // still appears here. A session counts as a group only when its operatorId begins with
    // "group".
    val groups = sessions.filter { it.operatorId.startsWith("group") }
    TabColumn("通讯录", actions = {
        actions.forEach { (entry, onClick) ->
            IconButton(onClick = onClick) { Icon(entry.icon, contentDescription = entry.title, tint = TextPrimary) }
        }
    }) {
        LazyColumn(Modifier.fillMaxSize()) {
            // The group section and its header appear only when at least one group exists.
            if (groups.isNotEmpty()) {
                item { SectionTitle("群聊") }
                items(groups, key = { it.id }) { group ->
                    ListRow(group.avatarUri, group.operatorName, "${group.memberCount()}位成员") { onGroup(group) }
                }
            }
            // The operator header is always shown, even when the operator list is empty.
            item { SectionTitle("干员") }
            items(operators, key = { it.id }) { op -> ListRow(op.avatarUri, op.name, op.title) { onOperator(op) } }
        }
    }
}

/** “发现”标签：各功能入口，每项一行。 */
@Composable
internal fun DiscoverTab(entries: List<Pair<SettingEntry, () -> Unit>>) {
    TabColumn("发现") {
        if (entries.isEmpty()) {
            EmptyHint("暂无可用功能")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Each entry is keyed by its title, so titles must be distinct within one list.
                items(entries, key = { it.first.title }) { (entry, onClick) -> SettingItem(entry, onClick) }
            }
        }
    }
}

@Composable
private fun TabColumn(title: String, actions: @Composable () -> Unit = {}, content: @Composable () -> Unit) {
    // The header sits outside the content, so it stays fixed while the tab's own LazyColumn
    // scrolls beneath it.
    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = title, actions = actions)
        content()
    }
}

@Composable
private fun EmptyHint(text: String) {
    Text(text, color = TextTertiary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(32.dp))
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp))
}

/** 列表的一行：头像、名字、一行说明，右上角可带时间；点击调 [onClick]。 */
@Composable
private fun ListRow(avatarUri: String, name: String, detail: String, time: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OperatorAvatarImage(avatarUri = avatarUri, name = name, modifier = Modifier.size(46.dp))
        // weight(1f) gives the text column all the width left after the avatar and the time, so
        // long names are cut with an ellipsis instead of pushing the time off the row.
        Column(Modifier.weight(1f)) {
            Text(name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank detail drops the second line entirely, and the name then sits alone beside
            // the avatar.
            if (detail.isNotBlank()) {
                Text(detail, color = TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The time label is drawn only when non-empty; ChatsTab passes one, the contact rows rely
        // on the empty default.
        if (time.isNotEmpty()) Text(time, color = TextTertiary, fontSize = 11.sp)
    }
}

/**
 * Blank pieces are not counted. For example, "a,b,,c" splits into four parts and yields 3, and an
 * empty string splits into [""] and yields 0.
 */
private fun ChatSession.memberCount(): Int = members.split(',').count { it.isNotBlank() }

/** 今天的显示时:分，更早的显示月/日；没有活动时间时为空。 */
private fun sessionTime(millis: Long): String {
    // Zero or negative millis means the session has no activity time, so no label is drawn.
    if (millis <= 0L) return ""
    val time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    // Both the timestamp and today are taken in the device's default zone. Activity at 9:05 today
    // gives "09:05", while activity on an earlier 7 March gives "3/7", with no zero padding.
    return if (time.toLocalDate() == LocalDate.now()) "%02d:%02d".format(time.hour, time.minute)
    else "${time.monthValue}/${time.dayOfMonth}"
}
