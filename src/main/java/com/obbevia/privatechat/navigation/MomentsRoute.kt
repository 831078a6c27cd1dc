/*
 * Wraps MomentsScreen as a Voyager screen: it gets MainViewModel from Koin and turns each callback
 * into a navigator push or pop.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.moments.MomentsScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

data object MomentsRoute : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // Chat requests look the operator up by name and open a chat only if one is found, so an
        // unknown name does nothing; detail taps pass the moment id, comment id and name straight
        // through.
        MomentsScreen(
            viewModel = viewModel,
            onBack = { navigator.pop() },
            onChatWithOperator = { name ->
                val op = viewModel.findOperatorByName(name)
                if (op != null) navigator.push(ChatOperator(op.id))
            },
            onNavigateToUnread = { navigator.push(UnreadMessagesRoute) },
            onNavigateToMomentDetail = { momentId, commentId, name ->
                navigator.push(MomentDetailRoute(momentId, commentId, name))
            },
        )
    }
}
