package com.obbevia.privatechat.shared.settings

import com.russhwolf.settings.ObservableSettings

class SettingsRepository(private val settings: ObservableSettings) {
    fun getString(key: String, default: String): String = settings.getString(key, default)
    fun getInt(key: String, default: Int): Int = settings.getInt(key, default)
    fun getLong(key: String, default: Long): Long = settings.getLong(key, default)
    fun getBoolean(key: String, default: Boolean): Boolean = settings.getBoolean(key, default)
    fun getStringSet(key: String): Set<String> =
        settings.getString(key, "").split(',').filter { it.isNotBlank() }.toSet()
    fun putString(key: String, value: String) = settings.putString(key, value)
    fun putInt(key: String, value: Int) = settings.putInt(key, value)
    fun putLong(key: String, value: Long) = settings.putLong(key, value)
    fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)
    fun putStringSet(key: String, value: Set<String>) = settings.putString(key, value.joinToString(","))
}
