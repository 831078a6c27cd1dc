package com.obbevia.privatechat.shared.voice

import java.io.IOException

/**
 * Seam for speech recognition.
 */
interface AsrGateway {
    /**
     * Transcribe one utterance of audio.
     *
     * @throws IOException when the ASR request cannot complete.
     */
    @Throws(IOException::class)
    suspend fun transcribe(request: AsrRequest): AsrResult
}
