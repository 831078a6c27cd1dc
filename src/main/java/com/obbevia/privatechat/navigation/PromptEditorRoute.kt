/*
 * Voyager screen that shows the prompt editor, hands it a MainViewModel taken from Koin, and pops
 * itself off the navigator stack when the editor calls back.
 */
package com.obbevia.privatechat.navigation

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.prompt.PromptEditorScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

/** Route for the prompt editor screen. */
data object PromptEditorRoute : Screen {

    @androidx.compose.runtime.Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided, so this screen only works inside a
        // Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()

        PromptEditorScreen(
            viewModel = viewModel,
            onBack    = { navigator.pop() },
        )
    }
}
