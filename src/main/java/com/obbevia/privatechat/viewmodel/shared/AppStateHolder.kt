/*
 * Holds the operator, session and moment lists as StateFlows shared across features. Writers
 * replace whole lists through the refresh functions. The init coroutine loads operators and
 * sessions from the repository once, but it does not replace lists a refresh has already filled.
 * refreshAllSessions keeps two flows in step: every session, and the subset not hidden.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 全应用共享的干员、会话与动态列表。每个 refresh 函数整表替换对应的列表；
 * 创建时先读一次库里已有的干员和会话，之后由启动任务和各功能在数据变化后推送。
 */
class AppStateHolder(
    repository: ChatRepository,
    settings: SettingsRepository,
    scope: CoroutineScope
) {
    private val _operators = MutableStateFlow<List<Operator>>(emptyList())
    val operators: StateFlow<List<Operator>> = _operators.asStateFlow()

    private val _allSessions = MutableStateFlow<List<ChatSession>>(emptyList())
    /** 全部会话，含会话列表里隐藏的。 */
    val allSessions: StateFlow<List<ChatSession>> = _allSessions.asStateFlow()

    private val _sessions = MutableStateFlow<List<ChatSession>>(emptyList())
    /** 会话列表里可见的会话：全部会话去掉隐藏的，顺序不变。 */
    val sessions: StateFlow<List<ChatSession>> = _sessions.asStateFlow()

    private val _moments = MutableStateFlow<List<Moment>>(emptyList())
    val moments: StateFlow<List<Moment>> = _moments.asStateFlow()

    init {
        scope.launch {
            val operators = repository.getAllOperatorsSync()
            val sessions = repository.getAllSessionsSync()
            // A refresh that landed while these were read is newer, so it is kept.
            _operators.compareAndSet(emptyList(), operators)
            // Sessions use an emptiness check instead, with the hidden ids read at this moment.
            if (_allSessions.value.isEmpty()) refreshAllSessions(sessions, settings.hiddenIds)
        }
    }

    fun refreshOperators(operators: List<Operator>) {
        _operators.value = operators
    }

    fun refreshAllSessions(sessions: List<ChatSession>, hiddenIds: Set<String>) {
        _allSessions.value = sessions
        // Hidden sessions stay in allSessions and leave only this list. The filter keeps the
        // original order.
        _sessions.value = sessions.filter { it.id !in hiddenIds }
    }

    fun refreshMoments(moments: List<Moment>) {
        _moments.value = moments
    }
}
