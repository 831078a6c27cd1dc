/*
 * Runs dispatch recovery once, with no delay, as a startup step.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun MainViewModel.runStartupRecoverDispatches() {
    recoverDispatches()
}
