@file:JvmName("StartupModeRulesKt")

package com.obbevia.privatechat.ui.startup

// Without a known saved mode, fall back to the legacy on/off switch.
fun resolveStartupMode(saved: String?, legacyEnabled: Boolean): StartupMode =
    StartupMode.entries.firstOrNull { it.key == saved }
        ?: if (legacyEnabled) StartupMode.DAILY else StartupMode.NEVER

/**
 * restored or directEntry suppress the screen in every mode. DAILY compares the date strings
 * exactly.
 */
fun shouldPlayStartup(
    mode: StartupMode,
    restored: Boolean,
    directEntry: Boolean,
    lastDate: String,
    today: String,
): Boolean = !restored && !directEntry && when (mode) {
    StartupMode.NEVER -> false
    StartupMode.ALWAYS -> true
    StartupMode.DAILY -> lastDate != today
}
