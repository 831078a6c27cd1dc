/*
 * Bundles a coroutine scope and seven mutable states into a no-argument callback that forwards all
 * of them to testVector each time it is invoked.
 */
package com.obbevia.privatechat.ui.model

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VectorTestAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<String>,
    private val vectorTestResult: MutableState<String>,
    private val vectorProviderMode: MutableState<String>,
    private val vectorApiKey: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val vectorBaseUrl: MutableState<String>,
    private val vectorModelName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed rather than their values, so testVector sees the values
        // current at the moment of the call, not those at construction.
        testVector(scope, testing, vectorTestResult, vectorProviderMode, vectorApiKey, apiKey, vectorBaseUrl, vectorModelName)
    }
}
