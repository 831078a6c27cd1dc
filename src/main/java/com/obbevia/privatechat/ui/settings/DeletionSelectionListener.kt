/*
 * Updates the pending-deletion id set when one operator's checkbox toggles.
 */
package com.obbevia.privatechat.ui.settings

import com.obbevia.privatechat.shared.model.Operator

internal class DeletionSelectionListener(
    private val onDeletionChanged: (Set<String>) -> Unit,
    private val pendingDeletionIds: Set<String>,
    private val op: Operator,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is built each time; adding a present id or removing an absent one changes
        // nothing.
        onDeletionChanged(
            if (checked) pendingDeletionIds + op.id
            else pendingDeletionIds - op.id,
        )
    }
}
