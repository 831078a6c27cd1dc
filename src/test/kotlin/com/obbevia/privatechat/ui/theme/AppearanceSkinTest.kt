/*
 * Checks that applying an appearance skin replaces the global colour tokens and the terminal and
 * dark flags, and that the skin stored in settings comes back through applySavedAppearanceSkin.
 * Each settings() call initialises the Android factory and wraps a new repository around the
 * platform settings, so what one repository saves can be read by a later one. When nothing is
 * saved, the restore falls back to RhodesNight.
 */
package com.obbevia.privatechat.ui.theme

import androidx.compose.ui.graphics.Color
import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.createPlatformSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppearanceSkinTest {
    private fun settings(): SettingsRepository {
        AndroidSettingsFactory.init(RuntimeEnvironment.getApplication())
        return SettingsRepository(createPlatformSettings())
    }

    @Test
    fun switchingTheSkinChangesTheTokensAndTheSavedSkinComesBack() {
        // Saving also applies the skin, since the tokens are checked straight afterwards.
        saveAppearanceSkin(settings(), AppearanceSkin.RhodesDay)
        assertEquals(Color(0xFFD96700), Primary)
        assertEquals(Color(0xFF232827), NavBarBg)
        assertTrue(isRhodesTerminal())
        assertFalse(isDarkMode)

        // applyTheme changes the tokens without saving, so the restore below brings back
        // RhodesDay.
        AppearanceSkin.Dark.applyTheme()
        assertEquals(Color(0xFF6B8CFF), Primary)
        assertFalse(isRhodesTerminal())
        assertTrue(isDarkMode)

        applySavedAppearanceSkin(settings())
        assertEquals(AppearanceSkin.RhodesDay, currentAppearanceSkin)
        assertEquals(Color(0xFFD96700), Primary)
    }

    @Test
    fun withNoSavedSkinTheRhodesNightSkinIsApplied() {
        // Light is applied first so that a RhodesNight result has to come from the restore's
        // default and not from state left by another test.
        AppearanceSkin.Light.applyTheme()
        applySavedAppearanceSkin(settings())
        assertEquals(AppearanceSkin.RhodesNight, currentAppearanceSkin)
        assertEquals(Color(0xFFFF7800), Primary)
        assertTrue(isDarkMode)
    }
}
