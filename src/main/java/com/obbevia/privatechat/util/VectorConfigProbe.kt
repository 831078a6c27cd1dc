package com.obbevia.privatechat.util

/**
 * Runs the vector configuration probe.
 */
internal class VectorConfigProbe {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.vectorConfigProbe()
}
