/*
 * Exposes ProblemChecker.vectorDiagnosticsProbe, which takes no arguments, as a stateless suspend
 * function returning Any?.
 */
package com.obbevia.privatechat.util

internal class VectorDiagnosticsProbeStage : suspend () -> Any? {
    override suspend fun invoke(): Any? = ProblemChecker.vectorDiagnosticsProbe()
}
