/*
 * Hosts the visual novel feature as one composable: it points DeepSeekClient at the app's model
 * settings, builds a single GalgameFullScreenContent from GameStore data, and routes the system
 * back key. The current page and the open overlay are remembered outside the content so that the
 * back handler can read and change them.
 */
package com.obbevia.privatechat.galgame_full

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.obbevia.privatechat.viewmodel.shared.SharedUtils

/**
 * 视觉小说的创作与游玩：主页、游戏库、创建向导与游戏页。模型请求经 [sharedUtils]（应用自己的模型设置）；
 * 系统返回键在主页时交给 [onBack]，其余页面回到主页。
 */
@Composable
fun GalgameFullScreen(context: Context, sharedUtils: SharedUtils, onBack: () -> Unit) {
    // Keyed on sharedUtils, so the shared client field is set again only when a different instance
    // arrives, not on every recomposition.
    remember(sharedUtils) { DeepSeekClient.sharedUtils = sharedUtils }
    val appPage = remember { mutableStateOf("home") }
    val overlay = remember { mutableStateOf<String?>(null) }
    // Keyed on context, so the GameStore loads run once per context. appPage and overlay are
    // remembered separately and survive a rebuild.
    val content = remember(context) {
        GalgameFullScreenContent(
            context, appPage, mutableStateOf(GameStore.load(context)), mutableStateOf(GameStore.loadAssets(context)),
            mutableStateOf(""), mutableStateOf(GameStore.loadLibrary(context)), mutableStateOf("editor"), mutableStateOf("editor"),
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(""), mutableIntStateOf(0), overlay,
            mutableStateOf(GameStore.loadSaves(context)), mutableStateOf(GameStore.loadEditorDraft(context))
        )
    }
    // Back presses are handled in this order. With a save overlay open on a game page, the first
    // press closes the overlay, the second returns home, and the third calls onBack.
    BackHandler {
        when {
            overlay.value != null -> overlay.value = null
            appPage.value == "home" -> onBack()
            else -> appPage.value = "home"
        }
    }
    content()
}
