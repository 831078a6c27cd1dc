/*
 * Hands the stored Context to ProblemChecker's environment probe and returns its string result.
 */
package com.obbevia.privatechat.util

import android.content.Context

/**
 * Runs the environment probe.
 */
internal class EnvironmentProbe(
    private val context: Context,
) {
    suspend fun run(): String = ProblemChecker.environmentProbe(context)
}
