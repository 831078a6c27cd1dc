/*
 * Keeps the startup-screen settings in a private SharedPreferences file and decides on each launch
 * whether to play the screen. A missing or unknown saved mode falls back to the legacy enabled
 * flag, which defaults to true and so gives DAILY. claim hands the decision to shouldPlayStartup.
 */
package com.obbevia.privatechat.ui.startup

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId

class StartupPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("rhodes_startup", Context.MODE_PRIVATE)

    var mode: StartupMode
        get() = resolveStartupMode(
            saved = prefs.getString("mode", null),
            legacyEnabled = prefs.getBoolean("enabled", true),
        )
        set(value) { prefs.edit().putString("mode", value.key).apply() }

    var sound: Boolean
        get() = prefs.getBoolean("sound", false)
        set(value) { prefs.edit().putBoolean("sound", value).apply() }

    fun claim(restored: Boolean, directEntry: Boolean): Boolean {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val selected = mode
        val last = prefs.getString("last_date", "").orEmpty()
        val shouldPlay = shouldPlayStartup(
            mode = selected,
            restored = restored,
            directEntry = directEntry,
            lastDate = last,
            today = today,
        )
        if (!shouldPlay) return false
        // Today is recorded only after a positive DAILY decision, so a second claim on the same
        // day returns false, and other modes leave last_date untouched.
        if (selected == StartupMode.DAILY) prefs.edit().putString("last_date", today).apply()
        return true
    }
}
