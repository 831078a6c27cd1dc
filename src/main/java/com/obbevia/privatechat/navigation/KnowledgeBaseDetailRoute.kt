/*
 * Voyager screen for one Knowledge Base's detail page, which maps each of its four callbacks to a
 * navigation step: back pops this screen, and edit, role attachment and chunk viewing each push a
 * new route built from this same id.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.settings.KnowledgeBaseDetailScreen

/**
 * Knowledge Base 단일 상세 Route.
 *
 * @param id Knowledge Base id
 */
data class KnowledgeBaseDetailRoute(val id: String) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this screen in the
        // composition.
        val navigator = LocalNavigator.currentOrThrow
        KnowledgeBaseDetailScreen(
            kbId = id,
            onBack = { navigator.pop() },
            onEdit = { navigator.push(KnowledgeBaseEditorRoute(id)) },
            onAttachRoles = { navigator.push(KnowledgeBaseRolesRoute(id)) },
            onViewChunks = { navigator.push(KnowledgeBaseChunksRoute(id)) },
        )
    }
}
