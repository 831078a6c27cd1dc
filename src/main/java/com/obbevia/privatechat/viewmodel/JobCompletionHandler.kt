package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.Job

class JobCompletionHandler(
    private val sessionId: String,
    private val job: Job,
    private val viewModel: GroupChatViewModel,
    private val messageId: Long,
) : Function1<Any?, Any?> {
    /**
     * cause must be a Throwable or null, since anything else fails this cast.
     */
    override fun invoke(cause: Any?): Any? = GroupChatViewModel.onJobCompletion(
        sessionId,
        job,
        viewModel,
        messageId,
        cause as Throwable?,
    )
}
