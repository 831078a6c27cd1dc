/*
 * Copies a cropped image into internal storage, then stores the saved value in the UI state and
 * under "gbg_<groupId>" in settings.
 */
package com.obbevia.privatechat.ui.group

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.copyToInternalStorageAsync

internal suspend fun saveCroppedBackground(
    ctx: Context,
    cropped: Uri,
    settings: SettingsRepository,
    groupId: String,
    bgUri: MutableState<String>,
    cropTarget: MutableState<Uri?>
) {
    val saved = copyToInternalStorageAsync(ctx, cropped)
    bgUri.value = saved
    settings.putString("gbg_$groupId", saved)
    // If the copy throws, none of these assignments run and the crop target stays set.
    cropTarget.value = null
}
