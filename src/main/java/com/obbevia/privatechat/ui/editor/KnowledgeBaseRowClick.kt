/*
 * Flips one knowledge base's id in a shared set of selected ids on each no-argument call, so
 * tapping a row toggles its selection.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.KnowledgeBase

internal class KnowledgeBaseRowClick(
    private val selectedIds: MutableState<Set<String>>,
    private val book: KnowledgeBase,
) : () -> Unit {
    override fun invoke() {
        val next = selectedIds.value.toCollection(LinkedHashSet())
        // Toggle: a failed add means the id was already selected
        if (!next.add(book.id)) {
            next.remove(book.id)
        }
        // Storing a fresh set means two quick clicks select and then deselect.
        selectedIds.value = next
    }
}
