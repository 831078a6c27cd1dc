/*
 * Prepares process-wide state when the app starts. It opens the settings storage first, then
 * starts Koin with appModule and a sharedModule built around a DatabaseWrapper for this
 * application. It also hands WorkManager its configuration on request.
 */
package com.obbevia.privatechat

import android.app.Application
import androidx.work.Configuration
import com.obbevia.privatechat.di.appModule
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.di.sharedModule
import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * 应用进程入口：打开设置存储并启动 Koin（appModule + sharedModule）。
 * 库的清单不合并进来，WorkManager 的初始化器不会自动运行，所以它的配置由这里提供（按需初始化）。
 * open：测试里的 TestPrivateChatApp 继承它，每个测试后停掉 Koin。
 */
open class PrivateChatApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Must run before Koin first resolves SettingsRepository.
        AndroidSettingsFactory.init(this)
        startKoin {
            androidContext(this@PrivateChatApp)
            // The DatabaseWrapper is created here with the application as its context and passed
            // into sharedModule.
            modules(appModule, sharedModule(DatabaseWrapper(this@PrivateChatApp)))
        }
    }

    /**
     * A new default Configuration is built on each read.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
