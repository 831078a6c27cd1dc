/*
 * Voyager screen that injects SettingsRepository from Koin and shows NewspaperScreen, wiring its
 * back action to pop this screen.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.newspaper.NewspaperScreen
import org.koin.compose.koinInject

data object NewspaperRoute : Screen {
	@Composable
	override fun Content() {
		val navigator = LocalNavigator.currentOrThrow
		// Resolved from the Koin container, not a view model, and passed straight to
		// NewspaperScreen.
		val settingsRepository = koinInject<SettingsRepository>()

		NewspaperScreen(
			settingsRepository = settingsRepository,
			onBack = { navigator.pop() },
		)
	}
}
