/*
 * Voyager screen that opens the editor for one Knowledge Base by id. Its only exit is the editor's
 * back callback, which pops this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.KnowledgeBaseEditorScreen

/**
 * Knowledge Base 편집 Route.
 *
 * @param id Knowledge Base id
 */
data class KnowledgeBaseEditorRoute(val id: String) : Screen {
    @Composable
    override fun Content() {
        // This is read during composition and throws when no Navigator is provided.
        val navigator = LocalNavigator.currentOrThrow
        KnowledgeBaseEditorScreen(
            kbId = id,
            onBack = { navigator.pop() },
        )
    }
}
