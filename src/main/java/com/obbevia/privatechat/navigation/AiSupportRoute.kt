/*
 * Voyager screen that shows the AI support UI and returns to the previous screen when that UI asks
 * to go back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.support.AiSupportScreen

/** AI support screen route. */
data object AiSupportRoute : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws unless this is composed inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        AiSupportScreen(onBack = { navigator.pop() })
    }
}
