/*
 * Binds a check id to ProblemChecker.vectorEmbeddingGatewayProbe and returns its Any? result from
 * a no-argument suspend call.
 */
package com.obbevia.privatechat.util

internal class VectorEmbeddingGatewayProbeStage(
    private val checkId: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = ProblemChecker.vectorEmbeddingGatewayProbe(checkId)
}
