/*
 * Voyager screen for unread moment comments; tapping one pushes MomentDetailRoute with the moment
 * id, comment id and name that the list reports, and back pops this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.moments.UnreadMessagesScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/** 朋友圈里还没读过的评论。 */
object UnreadMessagesRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // All three values pass through unchanged, so the detail route receives exactly what the
        // tapped entry carried.
        UnreadMessagesScreen(
            viewModel = viewModel,
            onBack = { navigator.pop() },
            onMomentClick = { momentId, commentId, name -> navigator.push(MomentDetailRoute(momentId, commentId, name)) }
        )
    }
}
