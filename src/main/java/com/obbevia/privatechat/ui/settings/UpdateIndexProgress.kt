package com.obbevia.privatechat.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun updateIndexProgress(
    progressGeneration: Int,
    done: Int,
    total: Int,
    restoreProgressGeneration: MutableIntState,
    progressDialog: MutableState<String?>,
    progressNumbers: MutableState<Pair<Int, Int>?>
) {
    // Ignore updates from a run that is no longer the current one
    if (progressGeneration != restoreProgressGeneration.intValue) return

    // Text and numbers are set together so both show the same count, e.g. 3 / 10.
    progressDialog.value = "正在重建记忆检索索引：$done / $total"
    progressNumbers.value = Pair(done, total)
}
