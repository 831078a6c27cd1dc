/*
 * Copies a cropped group avatar into internal storage, then sets the avatar state to the copy and
 * clears the crop target.
 */
package com.obbevia.privatechat.ui.group

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.util.copyToInternalStorageAsync

/** 群头像裁剪完成 → 复制到内部存储并保存
 *  用 suspend 版本等待复制完成后再更新 UI */
suspend fun saveGroupAvatar(
    ctx: Context,
    cropped: Uri,
    avatarUri: MutableState<String>,
    cropTarget: MutableState<Uri?>,
) {
    // Suspends until the copy is done and returns the saved path.
    val savedPath = copyToInternalStorageAsync(ctx, cropped)
    avatarUri.value = savedPath
    cropTarget.value = null
}
