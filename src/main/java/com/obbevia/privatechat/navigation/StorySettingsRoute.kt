/*
 * A Voyager route that shows the story settings screen, whose back action pops this route off the
 * navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.StorySettingsScreen

data object StorySettingsRoute : Screen {
    @Composable
    override fun Content() {
        // This throws when no navigator is provided.
        val navigator = LocalNavigator.currentOrThrow
        StorySettingsScreen(onBack = { navigator.pop() })
    }
}
