/*
 * Builds the home screen: a Scaffold whose bottom bar is a TabBarContent over four TabItems and
 * whose body shows the chats, contacts, discover or settings list. A single MutableIntState holds
 * the active index. NavigationBarTabs writes the tapped index into it and the when in Content
 * reads it, so the order of the tab list and the when branches must stay aligned. Every list entry
 * is paired with a lambda that pushes its route onto the Voyager navigator, and the chats and
 * contacts tabs share one MainViewModel from Koin.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.home.ChatsTab
import com.obbevia.privatechat.ui.home.ContactsTab
import com.obbevia.privatechat.ui.home.DiscoverTab
import com.obbevia.privatechat.ui.settings.SettingEntry
import com.obbevia.privatechat.ui.settings.SettingsScreen
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.PrimaryContainer as primaryContainer
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary

/** 首页：底部四个标签——会话、通讯录、发现、设置；各标签是一张列表，点击其中一项推入对应页面。 */
data object HomeScreen : Screen {
    /**
     * Content runs again on each recomposition; the only state kept between passes is what the
     * remember and rememberSaveable calls below hold.
     */
    @Composable
    override fun Content() {
        // currentOrThrow fails when the screen is composed outside a Voyager Navigator. Every push
        // below goes to this navigator, so popping a pushed page returns here.
        val navigator = LocalNavigator.currentOrThrow
        // This is the MainViewModel instance passed to both ChatsTab and ContactsTab.
        val viewModel: MainViewModel = koinViewModel()
        // Saveable, so coming back from a pushed page shows the tab it was opened from.
        val activeTab = rememberSaveable { mutableIntStateOf(0) }
        // Built once and never rebuilt. Index i of this list is the value activeTab holds while
        // tab i is selected.
        val tabs = remember {
            listOf(
                TabItem("会话", Icons.Outlined.ChatBubbleOutline, Icons.Filled.ChatBubble),
                TabItem("通讯录", Icons.Outlined.Contacts, Icons.Filled.Contacts),
                TabItem("发现", Icons.Outlined.Explore, Icons.Filled.Explore),
                TabItem("设置", Icons.Outlined.Settings, Icons.Filled.Settings),
            )
        }
        // Keyed on the remembered tabs, so it is created once. It is handed the MutableIntState
        // object itself rather than a snapshot of its int.
        val tabBar = remember(tabs) { TabBarContent(tabs, activeTab) }
        // Called on the class itself: the compiled class lacks the generic Function2 bridge that
        // passing it as the bottomBar lambda would call.
        Scaffold(containerColor = BG, bottomBar = { tabBar() }) { padding ->
            Box(Modifier.padding(padding)) {
                // Values 0..2 pick the first three tabs, and any other value, normally 3, falls
                // through to settings; for example, activeTab 2 shows DiscoverTab. The entry lists
                // are rebuilt on each recomposition as pairs of a SettingEntry and the click
                // action that pushes its route. Settings receives four routes through named
                // callbacks and the rest through its entries list, where only the knowledge-base
                // entry passes a fourth colour argument, AccentGreen.
                when (activeTab.intValue) {
                    // A session whose operatorId starts with "group" opens GroupChatRoute with the
                    // session's operatorName and id. Any other session opens ChatOperator with
                    // just its operatorId.
                    0 -> ChatsTab(viewModel) { session ->
                        navigator.push(if (session.operatorId.startsWith("group")) GroupChatRoute(session.operatorName, session.id) else ChatOperator(session.operatorId))
                    }
                    // Contacts gets two fixed actions for creating an operator or a group, plus
                    // separate callbacks. A group item opens the same GroupChatRoute as the chats
                    // tab, built from the item's operatorName and id, and an operator item opens
                    // OperatorDetailRoute by id.
                    1 -> ContactsTab(
                        viewModel,
                        actions = listOf(
                            SettingEntry(Icons.Outlined.PersonAdd, "新建干员", "填写名字、称号和简介") to { navigator.push(NewOperatorScreen) },
                            SettingEntry(Icons.Outlined.GroupAdd, "新建群聊", "选几位干员组成群聊") to { navigator.push(NewGroupScreen) },
                        ),
                        onGroup = { navigator.push(GroupChatRoute(it.operatorName, it.id)) },
                        onOperator = { navigator.push(OperatorDetailRoute(it.id)) },
                    )
                    // Each entry: SettingEntry(icon, title, desc, colour) to the push that opens it.
                    2 -> DiscoverTab(
                        entries = listOf(
                            SettingEntry(Icons.Outlined.SportsEsports, "Galgame 工坊", "创作并游玩 AI 视觉小说") to { navigator.push(GalgameRoute) },
                            SettingEntry(Icons.Outlined.Casino, "游戏室", "麻将、斗地主与跑得快") to { navigator.push(GameRoomRoute) },
                            SettingEntry(Icons.Outlined.Bedtime, "陪睡", "睡前和凯尔希说说话，定个闹钟") to { navigator.push(SleepRoute) },
                            SettingEntry(Icons.Outlined.Newspaper, "泰拉日报", "用龙门币买一份今日的《泰拉见闻报》") to { navigator.push(NewspaperRoute) },
                            SettingEntry(Icons.Outlined.SupportAgent, "客服", "使用中遇到问题，问问客服小罗") to { navigator.push(AiSupportRoute) },
                            SettingEntry(Icons.Outlined.Flag, "派遣", "派干员出任务，赚取龙门币") to { navigator.push(DispatchRoute) },
                            SettingEntry(Icons.Outlined.Psychology, "全局记忆", "所有干员共享的记忆") to { navigator.push(GlobalMemoryRoute) },
                            SettingEntry(Icons.Outlined.Book, "干员日记", "干员们写下的日记") to { navigator.push(DiaryRoute) },
                            SettingEntry(Icons.Outlined.Face, "干员印象", "干员对博士的长期印象") to { navigator.push(ImpressionsRoute) },
                            SettingEntry(Icons.Outlined.Leaderboard, "干员排行", "谁和博士聊得最多") to { navigator.push(RankingRoute) },
                            SettingEntry(Icons.Outlined.PhotoCamera, "朋友圈", "干员们的动态与评论") to { navigator.push(MomentsRoute) },
                        )
                    )
                    else -> SettingsScreen(
                        onDataManage = { navigator.push(DataManagementRoute) },
                        onCredits = { navigator.push(CreditsRoute) },
                        onAppearance = { navigator.push(AppearanceSettingsRoute) },
                        onStartup = { navigator.push(StartupSettingsRoute) },
                        entries = listOf(
                            SettingEntry(Icons.Outlined.Person, "个人资料", "昵称、性别、简介与头像") to { navigator.push(ProfileSettingsRoute) },
                            SettingEntry(Icons.Outlined.SmartToy, "模型设置", "对话、看图、语音与向量模型") to { navigator.push(ModelSettingsRoute) },
                            SettingEntry(Icons.Outlined.EditNote, "提示词模板", "自定义私聊提示词") to { navigator.push(PromptEditorRoute) },
                            SettingEntry(Icons.Outlined.AutoStories, "剧情设置", "上下文轮数与近期记忆") to { navigator.push(StorySettingsRoute) },
                            SettingEntry(Icons.Outlined.AdminPanelSettings, "干员权限", "动态与主动消息") to { navigator.push(PermissionsRoute) },
                            SettingEntry(Icons.Outlined.BarChart, "用量统计", "各功能消耗的 token") to { navigator.push(TokenStatsRoute) },
                            SettingEntry(Icons.Outlined.BugReport, "调试日志", "操作日志与问题检查") to { navigator.push(DebugLogRoute) },
                            SettingEntry(Icons.Outlined.Book, "知识库", "导入资料，供干员回复时参考", AccentGreen) to { navigator.push(KnowledgeBasesRoute) },
                        ),
                    )
                }
            }
        }
    }
}

/** Material 底栏的各个标签项（非终端皮肤时由 [TabBarContent] 放进 NavigationBar）。 */
@Composable
internal fun RowScope.NavigationBarTabs(tabs: List<TabItem>, activeTab: MutableIntState) {
    // forEachIndexed gives each item its position in tabs as its value, which is the same
    // numbering the when in Content reads.
    tabs.forEachIndexed { index, tab ->
        val selected = activeTab.intValue == index
        // Tapping writes the index unconditionally, so re-tapping the current tab just stores the
        // same value again. The filled icon and the primary colours appear only while the stored
        // index matches this item.
        NavigationBarItem(
            selected = selected,
            onClick = { activeTab.intValue = index },
            icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = tab.label) },
            label = { Text(tab.label) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = primary,
                selectedTextColor = primary,
                indicatorColor = primaryContainer,
                unselectedIconColor = textSecondary,
                unselectedTextColor = textSecondary,
            )
        )
    }
}
