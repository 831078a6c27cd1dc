/*
 * Reads all operators synchronously from the repository and passes them to appState's
 * refreshOperators.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun OperatorViewModel.refreshOperatorsFromRepository() {
    appState.refreshOperators(repository.getAllOperatorsSync())
}
