/*
 * Registers the model settings page as a Voyager screen: it only hosts ModelSettingsScreen and
 * pops itself off the navigator stack when that screen asks to go back.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.model.ModelSettingsScreen

/** 模型设置页：对话、看图、语音与向量模型的接口设置。 */
data object ModelSettingsRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ModelSettingsScreen(onBack = { navigator.pop() })
    }
}
