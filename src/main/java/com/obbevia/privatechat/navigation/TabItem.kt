package com.obbevia.privatechat.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so it is visible only in this file. Holds a label with separate icons for the
 * unselected and selected states.
 */
private data class TabItem(
    val label: String,
    val unselectedIcon: ImageVector,
    val selectedIcon: ImageVector
)
