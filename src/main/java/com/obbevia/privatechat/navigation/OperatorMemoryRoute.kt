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
import com.obbevia.privatechat.ui.memory.OperatorMemoryScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.compose.viewmodel.koinViewModel

/** Per-operator memory management full screen. Resolves the operator by id;
    pops back if it's gone. */
data class OperatorMemoryRoute(val opId: String) : Screen {
    @Composable
    override fun Content() {
        // Throws if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val vm = koinViewModel<MainViewModel>()
        val operators by vm.operators.collectAsState()
        // Keyed on the list, so the lookup reruns on every emission; null when no operator has
        // this id.
        val op = remember(operators) { operators.find { it.id == opId } }

        // If the operator wasn't found in a non-empty list,
        // pop back rather than show a blank/broken screen.
        LaunchedEffect(op) { if (op == null && operators.isNotEmpty()) navigator.pop() }

        // Renders nothing while op is null, including while the list is still empty and may be
        // loading.
        if (op != null) {
            OperatorMemoryScreen(
                mainViewModel = vm,
                operator      = op,
                onBack        = { navigator.pop() },
            )
        }
    }
}
