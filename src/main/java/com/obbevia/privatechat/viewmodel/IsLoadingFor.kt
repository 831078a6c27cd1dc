package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession

/** Виден ли индикатор загрузки для текущей сессии. */
fun isLoadingFor(sessions: Set<String>, session: ChatSession?): Boolean =
    session != null && sessions.contains(session.id)
