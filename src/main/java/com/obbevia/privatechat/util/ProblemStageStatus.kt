/*
 * Enumerates the states a checked stage can report, from pending to not run.
 */
package com.obbevia.privatechat.util

enum class ProblemStageStatus {
    PENDING,
    RUNNING,
    SUCCESS,
    FAILED,
    TIMEOUT,
    ABANDONED,
    NOT_RUN,
}
