package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder
import org.koin.core.context.GlobalContext

/**
 * 私聊回复参考的资料：该干员已分配的知识库里与 [query] 最近的分块（最多 3 块、1200 字，4 秒内）。
 * 没有 Koin 容器、没有知识库或没有找到时为 null。
 */
internal suspend fun ChatViewModel.privateKnowledgeBaseContext(operatorId: String, query: String): String? =
    GlobalContext.getOrNull()?.getOrNull<KnowledgeBaseContextBuilder>()
        ?.forOperator(operatorId, query, 3, 1200, setOf("local", "remote"), 2_000, 2_000, 4_000)
