/*
 * Voyager screen that lists Knowledge Bases and starts the flow. Back pops it, and picking an
 * entry pushes that entry's detail route, which leads on to the editing, role and chunk screens.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.KnowledgeBasesScreen

/**
 * Knowledge Base 목록 Route.
 */
data object KnowledgeBasesRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        KnowledgeBasesScreen(
            onBack = { navigator.pop() },
            onOpenKb = { navigator.push(KnowledgeBaseDetailRoute(it)) },
        )
    }
}
