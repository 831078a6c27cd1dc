/*
 * Draws a bottom tab bar from a list of tabs and a shared mutable index that marks the active tab.
 * Being a composable function object, it can be passed wherever a composable lambda is expected,
 * and it reads the index during composition, so a change to that index redraws the bar. Under the
 * terminal theme it lays out a flat row of equal-width tabs itself, and tapping one writes that
 * tab's index back into the shared state. Otherwise it wraps a Material NavigationBar with a
 * gradient backdrop and passes the same list and state to NavigationBarTabs.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.theme.ElevatedSurface as elevatedSurface
import com.obbevia.privatechat.ui.theme.isRhodesTerminal
import com.obbevia.privatechat.ui.theme.NavBarBg as navBarBg
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.PrimaryContainer as primaryContainer
import com.obbevia.privatechat.ui.theme.Stroke as stroke
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary

/**
 * The class keeps no state of its own: activeTab belongs to whoever builds it, so code elsewhere
 * that changes the index also moves the highlight here.
 */
internal class TabBarContent(
    private val tabs: List<TabItem>,
    private val activeTab: MutableIntState
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Terminal skin draws its own flat tab row instead of the Material navigation bar
        if (isRhodesTerminal()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(navBarBg)
                    .border(1.dp, stroke)
                    .padding(horizontal = 6.dp, vertical = 7.dp)
                    .navigationBarsPadding(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The stored index, not the TabItem, decides selection, so reordering the tabs
                // changes which one is highlighted. If intValue matches no index, such as -1 or
                // tabs.size, every tab draws unselected.
                tabs.forEachIndexed { index, tab ->
                    val selected = activeTab.intValue == index
                    // weight(1f) splits the row equally: with four tabs, each gets a quarter of
                    // the width left after the 6dp side padding. Clip comes before background and
                    // clickable so the fill and the ripple keep the 2dp corners. The 5dp padding
                    // comes after clickable, so it lies inside the touch area.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .defaultMinSize(minHeight = 48.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (selected) primaryContainer else Color.Transparent)
                            .clickable { activeTab.intValue = index }
                            .padding(vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The label is also the icon's content description, so screen readers
                        // announce the same text that is shown.
                        Icon(
                            if (selected) tab.selectedIcon else tab.unselectedIcon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(19.dp),
                            tint = if (selected) primary else textSecondary
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            tab.label,
                            color = if (selected) primary else textSecondary,
                            fontSize = 10.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        )
                        // Only the selected tab gets the 14dp by 2dp underline, which adds 5dp to
                        // its content counting the top padding.
                        if (selected) {
                            Box(
                                Modifier
                                    .padding(top = 3.dp)
                                    .width(14.dp)
                                    .height(2.dp)
                                    .background(primary)
                            )
                        }
                    }
                }
            }
            // Returning here means only one bar is drawn per composition: the terminal row or the
            // Material bar, never both.
            return
        }
        // The gradient is painted by the modifier, and the container is 0.96 alpha, so the
        // gradient shows faintly through it. A tonalElevation of 0 keeps Material from tinting the
        // container.
        NavigationBar(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            elevatedSurface.copy(alpha = 0.94f),
                            navBarBg.copy(alpha = 0.96f)
                        )
                    )
                )
                .border(1.dp, stroke),
            containerColor = navBarBg.copy(alpha = 0.96f),
            tonalElevation = 0.dp
        ) {
            // The Material path shares the same list and state, so the active tab stays the same
            // when the theme switches.
            NavigationBarTabs(tabs, activeTab)
        }
    }
}
