package com.obbevia.privatechat.viewmodel

/**
     * Collects the comments of a moment into the view model.
     */
internal class MomentCommentsLoader(
    private val model: MainViewModel,
    private val momentId: Long
) {
    suspend fun run() {
        // Suspends for as long as the comment flow keeps emitting.
        model.repository.getComments(momentId).collect(MomentCommentsCollector(model))
    }
}
