/*
 * Voyager screen that hosts the appearance settings UI and wires its back action to pop this route
 * off the navigator stack.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.AppearanceSettingsScreen

/** Appearance settings screen route. */
data object AppearanceSettingsRoute : Screen {
    @Composable
    override fun Content() {
        // Composition fails here if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        AppearanceSettingsScreen(onBack = { navigator.pop() })
    }
}
