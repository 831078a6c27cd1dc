/*
 * Decodes a picked image for the cropper by passing a fixed 1024 to the shared sampled decoder.
 */
package com.obbevia.privatechat.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.obbevia.privatechat.util.decodeSampledBitmap

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.decodeCropperBitmap(
    context: Context,
    imageUri: Uri
): Bitmap? {
    // A null from the decoder reaches the caller unchanged.
    return decodeSampledBitmap(context, imageUri, 1024)
}
