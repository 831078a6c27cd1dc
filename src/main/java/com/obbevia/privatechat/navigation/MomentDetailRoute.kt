/*
 * Voyager screen that hands its moment id, comment id and name to MomentDetailScreen along with
 * the MainViewModel from Koin; back pops the stack.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.ui.moments.MomentDetailScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/** 一条动态的详情；[commentId] 大于 0 时先对准那条评论的作者 [name]。 */
data class MomentDetailRoute(val momentId: Long, val commentId: Long, val name: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: MainViewModel = koinViewModel()
        // A tapped operator name is looked up in the view model and opens that operator's chat; a
        // name with no match leaves the screen as it is.
        MomentDetailScreen(
            viewModel = viewModel,
            momentId = momentId,
            commentId = commentId,
            name = name,
            onBack = { navigator.pop() },
            onOperatorClick = { operatorName ->
                viewModel.findOperatorByName(operatorName)?.let { navigator.push(ChatOperator(it.id)) }
            }
        )
    }
}
