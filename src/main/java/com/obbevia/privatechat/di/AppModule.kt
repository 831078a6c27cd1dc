/*
 * Declares the Koin module that builds the app's shared services and view models. It sets up one
 * app-wide coroutine scope on a supervisor job, one AppStateHolder, and two services that read the
 * holder's current operators through a lambda.
 */
package com.obbevia.privatechat.di

import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.AiSupportViewModel
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.OperatorStateUpdater
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // Application scope
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // --- Shared Domain Services ---
    // AppStateHolder provides reactive state management
    single { AppStateHolder(get(), get(), get()) }

    // Utility services using AppStateHolder
    single {
        // The lambda reads operators.value on each call, so SharedUtils sees the current
        // operators, not a copy taken when it was created.
        val stateHolder: AppStateHolder = get()
        SharedUtils(
            get(),
            get(),
            get()
        ) { stateHolder.operators.value }
    }

    single {
        val stateHolder: AppStateHolder = get()
        OperatorStateUpdater(
            get(),
            get(),
            get()
        ) { stateHolder.operators.value }
    }

    // --- ViewModel ---
    viewModel {
        // Each get() is matched by type to a definition in the Koin graph; one with no match fails
        // when the view model is created.
        MainViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    viewModel {
        // androidApplication() needs Koin to have been started with an Android context.
        val application = androidApplication()
        val settingsRepo: SettingsRepository = get()

        AiSupportViewModel(
            application,
            settingsRepo,
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
