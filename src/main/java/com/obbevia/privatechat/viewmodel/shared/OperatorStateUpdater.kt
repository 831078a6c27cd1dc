package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator

/**
 * 更新干员的位置、活动与情绪状态：结果写回仓库并推给 [appState]。[operators] 每次读取当下的干员列表。
 * 它的更新函数随使用它们的功能（干员状态刷新）一起加入。
 */
class OperatorStateUpdater(
    private val repository: ChatRepository,
    private val sharedUtils: SharedUtils,
    private val appState: AppStateHolder,
    private val operators: () -> List<Operator>
)
