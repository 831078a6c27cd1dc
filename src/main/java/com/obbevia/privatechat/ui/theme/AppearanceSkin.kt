package com.obbevia.privatechat.ui.theme

import androidx.compose.runtime.mutableStateOf
import com.obbevia.privatechat.shared.settings.SettingsRepository

/**
 * The current appearance skin, held in Compose state so switching the skin
 * recomposes live.
 */
private val currentAppearanceSkinState = mutableStateOf<AppearanceSkin>(AppearanceSkin.RhodesNight)

/** Read by Rhodes composables via the Composition snapshot observer. */
var currentAppearanceSkin: AppearanceSkin
    get() = currentAppearanceSkinState.value
    set(value) {
        // Writing through the Compose state object is what makes composables that read the getter
        // recompose when the skin changes.
        currentAppearanceSkinState.value = value
    }

/** True when the current skin is either Rhodes skin. */
fun isRhodesTerminal(): Boolean =
    currentAppearanceSkin == AppearanceSkin.RhodesDay || currentAppearanceSkin == AppearanceSkin.RhodesNight

/**
 * The skins, each with the palette function in Color.kt that paints it and whether that palette
 * is dark.
 */
enum class AppearanceSkin(val dark: Boolean, private val palette: () -> Unit) {
    Light(false, ::applyLightTheme),
    Dark(true, ::applyDarkTheme),
    RhodesDay(false, ::applyRhodesDayTheme),
    RhodesNight(true, ::applyRhodesNightTheme);

    /** Makes this the current skin: swaps every colour token and keeps isDarkMode in step. */
    fun applyTheme() {
        palette()
        isDarkMode = dark
        currentAppearanceSkin = this
    }
}

private const val SKIN_KEY = "appearance_skin"

/** Applies the saved skin; RhodesNight, the starting skin, when none or an unknown one is saved. */
fun applySavedAppearanceSkin(settings: SettingsRepository) =
    (AppearanceSkin.entries.find { it.name == settings.getString(SKIN_KEY, "") } ?: AppearanceSkin.RhodesNight).applyTheme()

/** Saves [skin] as the user's choice and applies it. */
fun saveAppearanceSkin(settings: SettingsRepository, skin: AppearanceSkin) {
    settings.putString(SKIN_KEY, skin.name)
    skin.applyTheme()
}
