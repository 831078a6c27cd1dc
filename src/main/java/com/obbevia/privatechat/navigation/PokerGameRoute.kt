/*
 * Shows the poker table for a chosen mode and opponent list as a Voyager screen, connecting it to
 * the injected settings repository and the shared MainViewModel. Content reads the player's
 * nickname and avatar from the view model's user profile and the lmb value from settings. Back
 * pops this screen, gains go to settings.addLmb, and talk requests go to generatePokerTalk.
 */
package com.obbevia.privatechat.navigation

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.gameroom.PokerMode
import com.obbevia.privatechat.ui.gameroom.PokerOpponent
import com.obbevia.privatechat.ui.gameroom.SimplePokerGameScreen
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.generatePokerTalk
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * As a data class, two routes are equal when both mode and opponents match.
 */
data class PokerGameRoute(
    val mode: PokerMode,
    val opponents: List<PokerOpponent>
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val settings: SettingsRepository = koinInject()
        val viewModel: MainViewModel = koinViewModel()
        val userProfile = viewModel.userProfile
        // lmb is read as a plain property, not collected, so the screen gets the value current at
        // this composition.
        val lmb = settings.lmb

        SimplePokerGameScreen(
            mode = mode,
            opponents = opponents,
            playerNickname = userProfile.nickname,
            playerAvatarUri = userProfile.avatarUri,
            lmb = lmb,
            onBack = { navigator.pop() },
            onGainLmb = { amount -> settings.addLmb(amount) },
            onGenerateTalk = { characterName, gameName, messageType, tableInfo, recentConversation, fallback, callback ->
                viewModel.generatePokerTalk(characterName, gameName, messageType, tableInfo, recentConversation, fallback, callback)
            }
        )
    }
}
