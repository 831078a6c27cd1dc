/*
 * Holds the app-wide state for private chat, the user profile and the moments feed, and builds the
 * feature view models that the extension files delegate to. The chat view model gets this
 * instance's session and operator flows, so both sides read and write the same state. The chat,
 * group chat, dispatch and mahjong helpers receive viewModelScope, so work they launch there ends
 * when this model is cleared. With startBackgroundWork true, construction launches seven
 * independent startup and loop coroutines; with false it launches none. The companion flags are
 * process-wide and shared by every instance, including those built by workers.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportService
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import com.obbevia.privatechat.viewmodel.shared.OperatorStateUpdater
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import com.obbevia.privatechat.viewmodel.shared.UserProfile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.koin.core.context.GlobalContext

/**
 * 全应用共用的主视图模型：各路由经 koinViewModel 取到的是 Activity 作用域里的同一个实例。
 * 后台 Worker 也会临时建一个来执行单项任务。
 *
 * @param startBackgroundWork Koin 建的实例为 true；Worker 传 false，它们的实例不跑启动任务和常驻循环。
 */
class MainViewModel(
    application: Application,
    val repository: ChatRepository,
    val settings: SettingsRepository,
    internal val appState: AppStateHolder,
    val sharedUtils: SharedUtils,
    internal val operatorStateUpdater: OperatorStateUpdater,
    startBackgroundWork: Boolean = true
) : AndroidViewModel(application) {
    /** 全部干员，来自共享的 [AppStateHolder]。 */
    val operators: StateFlow<List<Operator>> = appState.operators

    /**
     * Passed to chatViewModel as the same object, so it can update the session; currentSession is
     * only a read-only view of it.
     */
    internal val _currentSession = MutableStateFlow<ChatSession?>(null)
    /** 当前打开的私聊会话；没有打开时为 null。 */
    val currentSession: StateFlow<ChatSession?> = _currentSession.asStateFlow()

    /**
     * Also shared with chatViewModel; selectedOperator is the read-only view.
     */
    internal val _selectedOperator = MutableStateFlow<Operator?>(null)
    /** 当前私聊的干员。 */
    val selectedOperator: StateFlow<Operator?> = _selectedOperator.asStateFlow()

    /** 用户资料，存放在设置里；Compose 状态，读取它的界面会随修改重组。 */
    var userProfile by mutableStateOf(
        UserProfile(
            nickname = settings.getString("user_nickname", "博士"),
            gender = settings.getString("user_gender", ""),
            bio = settings.getString("user_bio", ""),
            avatarUri = settings.userAvatarUri
        )
    )
        /**
         * The private setter means the profile changes only through updateUserProfile, which keeps
         * settings and state in step.
         */
        private set

    /** 保存用户资料：写入设置并更新 [userProfile]；之后的请求按新昵称称呼用户。 */
    fun updateUserProfile(profile: UserProfile) {
        // Settings are written first; the nickname, gender and bio keys are the ones the
        // initializer reads, so a new instance starts with the saved values.
        settings.putString("user_nickname", profile.nickname)
        settings.putString("user_gender", profile.gender)
        settings.putString("user_bio", profile.bio)
        settings.putString("user_avatar_uri", profile.avatarUri)
        // Assigning the Compose state last recomposes every screen that reads the profile.
        userProfile = profile
    }

    /** 知识库导入服务，取自 Koin（启动任务用它续跑中断的导入）；没有 Koin 容器时为 null。 */
    internal val knowledgeBaseImportService: KnowledgeBaseImportService? by lazy {
        // Resolved on first access only; getOrNull returns null when no Koin container is running
        // or no definition exists.
        GlobalContext.getOrNull()?.getOrNull<KnowledgeBaseImportService>()
    }

    /** 按名字找干员；找不到时为 null。 */
    fun findOperatorByName(name: String): Operator? = operators.value.find { it.name == name }

    /** 离开群聊页：不再跟随当前群聊的消息。 */
    fun clearCurrentGroup() = groupChatViewModel.clearCurrentGroup()

    /** 群聊 [groupId] 里各段回复的显示顺序。 */
    suspend fun getDisplayEvents(groupId: String): List<ChatDisplayEvent> = repository.getDisplayEvents(groupId)

    /** 私聊：回复轮次与上下文维护，后台任务跑在本视图模型的作用域里。 */
    val chatViewModel = ChatViewModel(repository, settings, sharedUtils, viewModelScope, _currentSession, _selectedOperator)

    /** 群聊：回复轮次、自动群聊与群聊上下文维护。 */
    val groupChatViewModel = GroupChatViewModel(application, repository, settings, sharedUtils, viewModelScope)

    /** 干员资料：编辑、新建与删除。 */
    val operatorViewModel = OperatorViewModel(repository, settings, appState)

    /** 数据：备份导入、保留规则与过期清理。 */
    val dataViewModel = DataViewModel(repository, settings)

    /** 派遣：开场、各段进展与结局的生成，及龙门币的扣除与退还。 */
    val dispatchViewModel = DispatchViewModel(repository, settings, sharedUtils, viewModelScope)

    /** 记忆流水线：来源队列的提取与提升、动态入记忆。 */
    val memoryV2Pipeline = MemoryV2Pipeline(repository, settings, sharedUtils)

    /** 麻将：存档读写与牌桌台词。 */
    val mahjongViewModel = MahjongViewModel(repository, viewModelScope)

    /** 朋友圈：分页读取的状态、当前动态的评论、催发进度与挂起的评论回复。 */
    internal val _isLoadingMoments = MutableStateFlow(false)
    internal val _hasMoreMoments = MutableStateFlow(true)
    internal val _momentLoadError = MutableStateFlow("")
    /**
     * Lets only one page load of moments run at a time.
     */
    internal val momentsLoadMutex = Mutex()
    internal val _comments = MutableStateFlow<List<MomentComment>>(emptyList())
    internal val _momentGenerateStatus = MutableStateFlow(MomentGenerateStatus())
    /**
     * Keyed by reply turn id; armMomentReplies uses computeIfAbsent, so a turn never gets a second
     * in-process job while one is stored.
     */
    internal val pendingCommentJobs = ConcurrentHashMap<String, Job>()
    /**
     * Concurrent set of submission keys; commentOnMoment drops a submission whose key is still
     * present.
     */
    internal val pendingUserCommentSubmissions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * The init block comes after every property, so coroutines that start running right away
     * already see initialized fields.
     */
    init {
        // Each task has its own launch, so the endless loops run beside the one-off steps;
        // viewModelScope is supervised, so one child failing does not cancel its siblings.
        if (startBackgroundWork) viewModelScope.launch { runStartupTasks(application) }
        if (startBackgroundWork) viewModelScope.launch { runStartupRecoverDispatches() }
        if (startBackgroundWork) viewModelScope.launch { runStartupRefreshDailyLmb() }
        if (startBackgroundWork) viewModelScope.launch { runActiveDispatchesLoop() }
        if (startBackgroundWork) viewModelScope.launch { runPendingSourcesRetryLoop() }
        if (startBackgroundWork) viewModelScope.launch { runMemoryCleanupLoop() }
        if (startBackgroundWork) viewModelScope.launch { runStartupRetentionRepair() }
    }

    /**
     * Companion fields are shared by all instances in the process, worker-built ones included.
     */
    companion object {
        /** 手动催发、每日自动生成朋友圈各自是否正在进行（全进程只跑一份）。 */
        val forceGenerating = AtomicBoolean(false)
        /**
         * compareAndSet on these flags lets only one caller at a time start the guarded run.
         */
        val autoGenerating = AtomicBoolean(false)
    }
}
