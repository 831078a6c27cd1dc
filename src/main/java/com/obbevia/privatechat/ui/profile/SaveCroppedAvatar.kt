/*
 * Suspends while a cropped image is copied to internal storage, then saves the returned URI and
 * ends cropping.
 */
package com.obbevia.privatechat.ui.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.util.copyToInternalStorageAsync

internal suspend fun saveCroppedAvatar(
    context: Context,
    cropped: Uri,
    avatarUri: MutableState<String>,
    cropTarget: MutableState<Uri?>
) {
    val internalUri = copyToInternalStorageAsync(context, cropped)
    avatarUri.value = internalUri
    // If the copy throws, this line never runs and the crop target stays set.
    cropTarget.value = null
}
