/*
 * Adapts a lifecycle observer to Compose's disposable result, so disposing the effect detaches the
 * observer.
 */
package com.obbevia.privatechat.ui.startup

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
    override fun dispose() {
        // The observer must already be registered on this same lifecycle elsewhere.
        lifecycle.removeObserver(observer)
    }
}
