/*
 * Registers the token usage page as a Voyager screen: it only hosts TokenStatsScreen and pops
 * itself off the stack when that screen goes back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.stats.TokenStatsScreen

/** 用量统计页：各功能估算消耗的 token。 */
data object TokenStatsRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        TokenStatsScreen(onBack = { navigator.pop() })
    }
}
