/*
 * Two IO helpers for picked images. One decodes a downscaled Bitmap by reading the same uri twice,
 * once for the size and once for the pixels. The other copies the source bytes into app-private
 * storage and hands back a file URI. Both switch to Dispatchers.IO, so they can be awaited from
 * the main thread.
 */
package com.obbevia.privatechat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取 [uri] 处的图片，按 2 的幂缩小到最长边不超过 [maxSide] 像素；读不到或无法解码时为 null。
 */
suspend fun decodeSampledBitmap(context: Context, uri: Uri, maxSide: Int): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception while reading or decoding is turned into a null result rather than thrown.
    runCatching {
        val resolver = context.contentResolver
        // The first pass with inJustDecodeBounds fills only outWidth and outHeight and allocates
        // no pixels; the stream is opened again because a content stream cannot be rewound.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // e.g. 4000×3000 with maxSide 1080: 4000 → 2000 at sample 2 → 1000 at sample 4, which
        // fits, so sample is 4. If the bounds could not be read, outWidth stays negative and
        // sample remains 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
}

/**
 * 把 [uri] 处的文件复制到应用内部存储的 images 目录，返回副本的 file: URI 字符串（头像、背景存这个）。
 * 复制完成后才返回；读不到源文件时抛出 IOException。
 */
suspend fun copyToInternalStorageAsync(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // A random UUID file name; the .jpg extension is used whatever the source format, and the
    // bytes are copied unchanged.
    val target = File(File(context.filesDir, "images").apply { mkdirs() }, "${UUID.randomUUID()}.jpg")
    val input = context.contentResolver.openInputStream(uri) ?: throw java.io.IOException("无法读取图片：$uri")
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    Uri.fromFile(target).toString()
}
