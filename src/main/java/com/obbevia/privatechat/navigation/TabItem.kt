package com.obbevia.privatechat.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the tab bar and the home screen beside it can use it. Holds a label with separate
 * icons for the unselected and selected states.
 */
internal data class TabItem(
    val label: String,
    val unselectedIcon: ImageVector,
    val selectedIcon: ImageVector
)
