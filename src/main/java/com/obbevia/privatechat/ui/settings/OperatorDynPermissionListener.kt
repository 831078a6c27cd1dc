/*
 * Applies a toggle of one operator's dynamic permission to both Compose state and stored settings.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository

internal class OperatorDynPermissionListener(
    private val settings: SettingsRepository,
    private val op: Operator,
    private val allowDynState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) {
        // The on-screen state changes first, so it keeps the new value even if the settings write
        // fails.
        allowDynState.value = allowed
        settings.putOperatorDynPermission(op.id, allowed)
    }
}
