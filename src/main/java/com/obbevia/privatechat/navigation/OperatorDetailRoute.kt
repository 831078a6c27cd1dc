/*
 * Voyager screen for one operator chosen by opId: it collects MainViewModel's operator list, finds
 * the match and shows OperatorDetailScreen, which can push chat or group-chat routes. It pops
 * itself when the operator is missing from a non-empty list.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.detail.OperatorDetailScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

data class OperatorDetailRoute(val opId: String) : Screen {
	@Composable
	override fun Content() {
		val navigator = LocalNavigator.currentOrThrow
		val viewModel: MainViewModel = koinViewModel()
		val operators by viewModel.operators.collectAsState()

		val op =
			remember(operators) {
				operators.find { it.id == opId }
			}

		// Reruns whenever op changes; an empty list is treated as not yet loaded, so no pop then.
		LaunchedEffect(op) {
			// Only pop if operator was genuinely removed from a loaded list.
			if (op == null && operators.isNotEmpty()) {
				navigator.pop()
			}
		}

		// Draws nothing while op is null.
		if (op != null) {
			OperatorDetailScreen(
				viewModel = viewModel,
				op = op,
				onBack = { navigator.pop() },
				onChat = { clickedOp -> navigator.push(ChatOperator(clickedOp.id)) },
				onGroupChat = { groupName, groupId ->
					navigator.push(GroupChatRoute(groupName, groupId))
				},
			)
		}
	}
}
