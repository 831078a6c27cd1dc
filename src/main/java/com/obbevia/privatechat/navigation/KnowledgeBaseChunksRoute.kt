/*
 * Opens the chunk list of one knowledge base, passing the route's id as baseId. The only callback
 * pops this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.KnowledgeBaseChunksScreen

// Маршруты — Voyager Screen-объекты. Навигация: navigator.push(...) / navigator.pop().

data class KnowledgeBaseChunksRoute(val id: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Remembered per navigator, so recomposition reuses the same lambda instead of allocating
        // a new one.
        val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        KnowledgeBaseChunksScreen(baseId = id, onBack = onBack)
    }
}
