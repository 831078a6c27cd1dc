package com.obbevia.privatechat.shared.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.SharedPreferencesSettings

/**
 * Opens the app's settings store on SharedPreferences. [init] must run once, with any context,
 * before the first [createSettings] (the Application does it in onCreate).
 */
object AndroidSettingsFactory {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** Every store made here reads and writes the same preferences file. */
    fun createSettings(): ObservableSettings =
        AtomicPreferencesSettings(context.getSharedPreferences("app_settings", Context.MODE_PRIVATE))
}

/** SharedPreferences settings that can also commit a batch of entries in one editor commit. */
private class AtomicPreferencesSettings(private val prefs: SharedPreferences) :
    ObservableSettings by SharedPreferencesSettings(prefs), AtomicSettingsBatch {
    @SuppressLint("ApplySharedPref")
    override fun commitSupportState(strings: Map<String, String?>, ints: Map<String, Int>): Boolean =
        prefs.edit().apply {
            // A null value removes its key.
            strings.forEach { (key, value) -> if (value == null) remove(key) else putString(key, value) }
            ints.forEach { (key, value) -> putInt(key, value) }
        }.commit()
}
