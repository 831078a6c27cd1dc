/*
 * Exposes ProblemChecker.supportTranscriptProbe, which takes no inputs, as a suspend () -> String
 * stage.
 */
package com.obbevia.privatechat.util

/** Database-lane stage: runs [ProblemChecker.supportTranscriptProbe]. */
internal class SupportTranscriptProbeStage : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.supportTranscriptProbe()
}
