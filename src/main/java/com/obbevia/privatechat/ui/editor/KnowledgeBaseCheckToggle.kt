/*
 * Adds or removes one knowledge base's id in a shared set of selected ids, depending on the
 * Boolean it is called with, so a checkbox can drive the selection.
 */
package com.obbevia.privatechat.ui.editor

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.KnowledgeBase

internal class KnowledgeBaseCheckToggle(
    private val selectedIds: MutableState<Set<String>>,
    private val book: KnowledgeBase,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Copies into a new set so the state gets a new value rather than an in-place change;
        // LinkedHashSet keeps the existing order.
        val next = selectedIds.value.toCollection(LinkedHashSet())
        if (value) {
            next.add(book.id)
        } else {
            next.remove(book.id)
        }
        selectedIds.value = next
    }
}
