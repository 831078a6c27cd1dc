package com.obbevia.privatechat.util

/**
 * Runs the local embedding computation probe.
 */
internal class LocalEmbeddingProbe {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.localEmbeddingComputeProbe()
}
