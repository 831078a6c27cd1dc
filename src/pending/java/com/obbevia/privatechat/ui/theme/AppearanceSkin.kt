package com.obbevia.privatechat.ui.theme

import androidx.compose.runtime.mutableStateOf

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
