/*
 * Collects the session's page-sized recent-message flow into a SelectOperatorMessageCollector
 * until the flow ends or throws. Other errors are traced with their exception and also end
 * collection.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.util.ChatTrace
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.selectOperatorCollect(session: ChatSession) {
                try {
                    repository.getRecentMessages(session.id, pageSize)
                        .collect(SelectOperatorMessageCollector(this@selectOperatorCollect, session))
                } catch (e: CancellationException) {
                    ChatTrace.d("ChatVM", "flow.CANCEL session=${session.id}")
                } catch (e: Exception) {
                    ChatTrace.e("ChatVM", "flow.ERROR session=${session.id} err=${e.message}", e)
                }
}
