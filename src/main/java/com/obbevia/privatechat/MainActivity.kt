/*
 * Sets up the single activity that hosts the whole UI. onCreate applies the saved skin, decides
 * once whether the startup show plays, and asks for notification permission where needed. It then
 * composes a themed Voyager navigator, with the startup overlay drawn above it. onStart and onStop
 * keep RhodesAppVisibility.isForeground in step with whether the activity is visible. The
 * companion holds the notification extra key and a static helper that turns an image URI into a
 * JPEG data URL sized for the vision model.
 */
package com.obbevia.privatechat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import cafe.adriel.voyager.core.lifecycle.LocalNavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.NavigatorScreenLifecycleProvider
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleContentProvider
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.obbevia.privatechat.navigation.ChatOperator
import com.obbevia.privatechat.navigation.HomeScreen
import com.obbevia.privatechat.notification.RhodesAppVisibility
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.ui.startup.TerminalStartup
import com.obbevia.privatechat.ui.support.SupportImageException
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.OnPrimary
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.PrimaryContainer
import com.obbevia.privatechat.ui.theme.Surface
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.applySavedAppearanceSkin
import com.obbevia.privatechat.ui.theme.isDarkMode
import com.obbevia.privatechat.ui.theme.typography
import java.io.ByteArrayOutputStream
import org.koin.android.ext.android.get
import org.koin.java.KoinJavaComponent

/**
 * 启动入口：套用保存的皮肤，显示首页（Voyager 根导航）；按开屏设置在其上盖一层开屏演出。
 * 从通知进入时直接打开该干员的聊天；Android 13 起没有通知权限时请求它。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so whatever it sets is already in place when the theme below is
        // first composed.
        applySavedAppearanceSkin(get<SettingsRepository>())
        val prefs = StartupPreferences(this)
        // Coming back from a saved state or from a notification straight into a chat skips it.
        val playStartup = prefs.claim(
            restored = savedInstanceState != null,
            directEntry = intent.hasExtra(EXTRA_CHAT_OPERATOR_ID)
        )
        // Null on a normal launch. In that case the navigator's stack holds HomeScreen alone.
        val chatOperatorId = intent.getStringExtra(EXTRA_CHAT_OPERATOR_ID)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Registering here in onCreate, before the activity is STARTED, is what the Activity
            // Result API requires. The callback is empty, so the user's answer changes nothing in
            // this activity.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            // remember keeps the flag across recompositions. Once the show sets it to false, the
            // overlay stays gone for this composition.
            var startup by remember { mutableStateOf(playStartup) }
            // Only the listed roles are replaced by the app's colours. Every other role keeps the
            // light or dark default picked by isDarkMode.
            val base = if (isDarkMode) darkColorScheme() else lightColorScheme()
            MaterialTheme(
                colorScheme = base.copy(
                    primary = Primary, onPrimary = OnPrimary, primaryContainer = PrimaryContainer,
                    background = BG, surface = Surface, onBackground = TextPrimary, onSurface = TextPrimary,
                    onSurfaceVariant = TextSecondary
                ),
                typography = typography
            ) {
                // Box draws later children on top. The navigator is composed underneath while
                // TerminalStartup covers it.
                Box {
                    // Without a per-screen ViewModelStore every route's koinViewModel() gets this
                    // activity's MainViewModel, the one instance the routes share.
                    CompositionLocalProvider(LocalNavigatorScreenLifecycleProvider provides ActivityScopedScreens) {
                        // From a notification: that operator's chat over the home screen, so back leads home.
                        Navigator(listOfNotNull(HomeScreen, chatOperatorId?.let { ChatOperator(it) }))
                    }
                    // The lambda runs when the show finishes. Clearing the flag removes the
                    // overlay and reveals the navigator.
                    if (startup) TerminalStartup(sound = prefs.sound) { startup = false }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // True from onStart until onStop, that is, while the activity is visible.
        RhodesAppVisibility.isForeground = true
    }

    override fun onStop() {
        super.onStop()
        RhodesAppVisibility.isForeground = false
    }

    /**
     * Gives every screen the same empty list, so no screen gets lifecycle content of its own.
     */
    private object ActivityScopedScreens : NavigatorScreenLifecycleProvider {
        override fun provide(screen: Screen): List<ScreenLifecycleContentProvider> = emptyList()
    }

    companion object {
        /** 通知直达聊天时 Intent 带上的干员 id。 */
        const val EXTRA_CHAT_OPERATOR_ID = "chat_operator_id"

        /** 交给看图模型的图片最长边（像素）。 */
        private const val MODEL_IMAGE_MAX_SIDE = 1280

        /**
         * 在调用线程上读取 [imageUri] 处的图片，最长边缩到 1280 像素以内，转成 JPEG 的 data: URL
         * （看图模型收的 image_url）。
         *
         * @throws SupportImageException 图片读不到或无法解码时。
         */
        @JvmStatic
        fun imageForModel(imageUri: String): String {
            // Resolves the Context that Koin was given through androidContext in PrivateChatApp,
            // so this static helper needs no activity.
            val resolver = KoinJavaComponent.get<Context>(Context::class.java).contentResolver
            val uri = Uri.parse(imageUri)
            // A thrown exception, a null stream or a failed decode all end as null here. Each of
            // them becomes a SupportImageException.
            val bitmap = runCatching {
                // The first pass reads only the dimensions and allocates no pixels. The stream is
                // opened a second time because the first one has already been consumed.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sample = 1
                // Doubles the sample size while half the long side still reaches 1280. For a 5000
                // px side: 5000/2 = 2500 ≥ 1280 gives sample 2, and 5000/4 = 1250 stops the loop,
                // so decoding yields about 2500 px. If the bounds could not be read, outWidth is
                // -1, the loop never runs, and sample stays 1.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MODEL_IMAGE_MAX_SIDE) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            }.getOrNull() ?: throw SupportImageException("图片读取失败，请换一张图片")
            // For a decoded 2500×1600 bitmap, scale = 1280/2500 = 0.512, giving 1280×819. At 1280
            // or smaller, scale is ≥ 1 and the bitmap is used as it is, never enlarged.
            val scale = MODEL_IMAGE_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else {
                bitmap
            }
            // Compresses at JPEG quality 85. NO_WRAP keeps the Base64 free of line breaks, so the
            // data URL is one unbroken string.
            val jpeg = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            return "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        }
    }
}
