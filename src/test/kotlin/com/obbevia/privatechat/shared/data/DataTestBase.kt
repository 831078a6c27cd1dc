/*
 * Gives each Robolectric data test a fresh rhodes.db, a DatabaseWrapper on it and a ChatRepository
 * over both, rebuilt before every test. Settings live in shared preferences named test and are
 * created once per test instance.
 */
package com.obbevia.privatechat.shared.data

import android.content.Context
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.russhwolf.settings.SharedPreferencesSettings
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** A fresh rhodes.db file and the repository over it, as the app builds them. */
abstract class DataTestBase {
    protected val context: Context = RuntimeEnvironment.getApplication()
    protected lateinit var wrapper: DatabaseWrapper
    protected lateinit var repo: ChatRepository
    protected val settings by lazy {
        SettingsRepository(SharedPreferencesSettings(context.getSharedPreferences("test", Context.MODE_PRIVATE)))
    }

    @Before
    fun openDatabase() {
        // Deleting the file first keeps rows and schema version from carrying over between tests.
        context.deleteDatabase("rhodes.db")
        wrapper = DatabaseWrapper(context)
        repo = ChatRepository(wrapper, settings)
    }
}
