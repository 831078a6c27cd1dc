/*
 * Public wrapper that passes the session id to unhideSession.
 */
package com.obbevia.privatechat.viewmodel

/** 取消隐藏会话。 */

suspend fun MainViewModel.unhideChatSession(sessionId: String) {
    unhideSession(sessionId)
}
