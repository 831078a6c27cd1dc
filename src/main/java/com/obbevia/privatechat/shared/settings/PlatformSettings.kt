/*
 * Builds the platform's observable settings store and times a throwaway write-then-remove probe on
 * a fresh store, returning elapsed milliseconds.
 */
package com.obbevia.privatechat.shared.settings

import android.os.SystemClock
import com.russhwolf.settings.ObservableSettings

fun createPlatformSettings(): ObservableSettings = AndroidSettingsFactory.createSettings()

fun measureSecureSettingsCommit(): Long {
    val settings = AndroidSettingsFactory.createSettings()
    val probeKey = "probe_secure_commit_ms"
    val startedAt = SystemClock.elapsedRealtime()
    // Failures are swallowed, so a failed write or remove still returns a duration instead of
    // throwing.
    runCatching { settings.putLong(probeKey, startedAt) }
    runCatching { settings.remove(probeKey) }
    return SystemClock.elapsedRealtime() - startedAt
}
