package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.MahjongSave

/**
 * Callback runs only after the repository returns a save; no save or a thrown error skips it entirely.
 */
suspend fun MahjongViewModel.loadMahjongSave(callback: (MahjongSave) -> Unit) { repository.getMahjongSave()?.let(callback) }
