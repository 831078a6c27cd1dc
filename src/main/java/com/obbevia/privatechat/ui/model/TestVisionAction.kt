/*
 * Bundles the twelve arguments for testVision into a no-argument function object that a button can
 * call. currentProviderId and currentModelName are plain strings fixed at construction, while the
 * other settings are MutableState holders, so later edits to those holders still reach testVision
 * but a changed provider or model needs a new instance.
 */
package com.obbevia.privatechat.ui.model

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TestVisionAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<String>,
    private val visionTestResult: MutableState<String>,
    private val currentProviderId: String,
    private val currentModelName: String,
    private val visionMode: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val visionProvider: MutableState<String>,
    private val visionBaseUrl: MutableState<String>,
    private val visionApiKey: MutableState<String>,
    private val visionModelName: MutableState<String>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        testVision(scope, testing, visionTestResult, currentProviderId, currentModelName, visionMode, apiKey, visionProvider, visionBaseUrl, visionApiKey, visionModelName, ctx)
    }
}
