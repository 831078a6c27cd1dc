package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.editor.OperatorEditScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Route for the operator editor. Carries the operator id and looks the
 * [Operator] up in `MainViewModel.operators`; the editor is shown only
 * while that operator exists. Back pops this route, and the memory
 * action pushes [OperatorMemoryRoute].
 */
data class EditOperator(val opId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MainViewModel>()
        val operators by viewModel.operators.collectAsState()
        // Keyed on the list, so the lookup reruns only when operators change.
        val op = remember(operators) { operators.firstOrNull { it.id == opId } }
        // Once operators are loaded and the id isn't among them, pop back. Keyed on the list too,
        // since op stays null when a list that lacks the id arrives.
        LaunchedEffect(op, operators) {
            // An empty list is taken as not loaded yet, so the route stays; a missing id in a
            // non-empty list pops.
            if (op == null && operators.isNotEmpty()) {
                navigator.pop()
            }
        }
        // While op is null this route draws nothing, until the list loads or the pop runs.
        if (op != null) {
            OperatorEditScreen(
                viewModel = viewModel,
                operator = op,
                onBack = { navigator.pop() },
                onMemory = { navigator.push(OperatorMemoryRoute(op.id)) },
            )
        }
    }
}
