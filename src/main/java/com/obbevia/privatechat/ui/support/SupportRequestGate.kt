package com.obbevia.privatechat.ui.support

/** Ensures only the latest request may commit an async result. */
class SupportRequestGate {
    private var generation: Long = 0

    /** Starts one request and invalidates every earlier request. */
    fun begin(): Long {
        generation += 1
        return generation
    }

    /** Invalidates every outstanding request. */
    fun invalidate() {
        generation += 1
    }

    /**
     * True only for the token from the latest begin, with no invalidate since.
     */
    fun isCurrent(token: Long): Boolean = generation == token
}
