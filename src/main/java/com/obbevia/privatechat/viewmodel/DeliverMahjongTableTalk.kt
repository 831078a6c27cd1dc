/*
 * Passes table talk text directly to the supplied callback, unchanged.
 */
package com.obbevia.privatechat.viewmodel

internal fun MahjongViewModel.deliverMahjongTableTalk(callback: (String) -> Unit, text: String) { callback(text) }
