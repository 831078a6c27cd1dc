/*
 * A Voyager screen that shows CreditsScreen, whose back action pops it off the navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.profile.CreditsScreen

/** 感谢名单与联系方式页（设置里的“感谢名单与联系方式”）。 */
data object CreditsRoute : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when the screen is composed outside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        CreditsScreen(onBack = { navigator.pop() })
    }
}
