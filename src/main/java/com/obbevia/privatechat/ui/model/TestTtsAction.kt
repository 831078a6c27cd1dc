/*
 * Wraps a call to testTts as a no-argument function object, so a click handler can hold it and
 * rerun the test with the captured scope, context and state holders.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TestTtsAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<String>,
    private val ttsTestResult: MutableState<String>,
    private val ctx: Context,
    private val ttsApiKey: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val ttsBaseUrl: MutableState<String>,
    private val ttsModelName: MutableState<String>,
    private val testVoiceId: MutableState<String>,
    private val ttsProvider: MutableState<String>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, not their values, so testTts sees whatever
     * the fields hold at call time.
     */
    override fun invoke() {
        testTts(scope, testing, ttsTestResult, ctx, ttsApiKey, apiKey, ttsBaseUrl, ttsModelName, testVoiceId, ttsProvider)
    }
}
