/*
 * Voyager screen that logs a diagnostic when opened, gets MainViewModel from Koin and renders the
 * NewOperatorScreen composable with a back action that pops the navigator.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.navigation.NewOperatorScreen
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.MainViewModel
import org.koin.androidx.compose.koinViewModel

data object NewOperatorScreen : Screen {
	@Composable
	override fun Content() {
		// currentOrThrow throws if no Navigator encloses this screen.
		val navigator = LocalNavigator.currentOrThrow
		// Keyed on Unit, so the log runs once per entry into composition, not on each
		// recomposition.
		LaunchedEffect(Unit) {
			DebugLogger.diagnostic(
				"Navigation/NewOperatorOpened",
				"screen=NewOperatorScreen",
			)
		}
		val viewModel: MainViewModel = koinViewModel()

		NewOperatorScreen(
			viewModel = viewModel,
			onBack = { navigator.pop() },
		)
	}
}
