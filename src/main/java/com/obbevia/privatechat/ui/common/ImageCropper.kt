/*
 * Loads the picked image into a bitmap outside composition, lets the user pinch and drag it inside
 * a square frame, and on confirm renders the framed area into a fixed-size JPEG in the cache
 * directory. The on-screen drawing and the saved file both come from cropMatrix with the same
 * scale and pan state, so the saved image matches what was shown. saveCrop only adds a factor from
 * frame pixels to CROP_SIDE pixels. Scale and pan start fresh whenever imageUri changes, and the
 * frame's pixel side must be known from layout before confirm is enabled.
 */
package com.obbevia.privatechat.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 裁剪结果的边长（像素）。 */
private const val CROP_SIDE = 512

/**
 * 全屏的方形裁剪：图片先铺满裁剪框，可双指缩放、拖动；“确定”把框内部分存成缓存目录里
 * 512×512 的 JPEG，把它的 file: URI 交给 [onCropped]（调用方再复制到内部存储）。
 * “取消”和返回键调 [onCancel]。图片读不到时只能取消。
 */
@Composable
fun ImageCropper(imageUri: Uri, onCropped: (Uri) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // produceState starts at null and runs decodeCropperBitmap again whenever imageUri changes.
    // While the value is null, the placeholder text stays up and confirm stays disabled.
    val bitmap by produceState<Bitmap?>(null, imageUri) { value = decodeCropperBitmap(context, imageUri) }
    val scale = remember(imageUri) { mutableFloatStateOf(1f) }
    val panX = remember(imageUri) { mutableFloatStateOf(0f) }
    val panY = remember(imageUri) { mutableFloatStateOf(0f) }
    // side holds the frame width in pixels from onSizeChanged. It is 0 before the first layout,
    // which is why the confirm button also checks it.
    val side = remember { mutableFloatStateOf(0f) }
    BackHandler(onBack = onCancel)
    // The click swallows taps, so nothing under the cropper reacts while it is shown.
    Column(
        Modifier.fillMaxSize().background(Color.Black).clickable(interactionSource = null, indication = null) {},
        verticalArrangement = Arrangement.Center
    ) {
        // The gesture detector is keyed on imageUri, so a new image restarts it with the newly
        // remembered scale and pan holders instead of the old ones.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clipToBounds()
                .onSizeChanged { side.floatValue = it.width.toFloat() }
                .pointerInput(imageUri) { detectImageCropperGestures(scale, panX, panY) }
                .border(2.dp, Color.White),
            contentAlignment = Alignment.Center
        ) {
            val image = bitmap
            if (image == null) {
                Text("图片加载中或无法读取", color = Color.White, fontSize = 14.sp)
            } else {
                androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                    // size.width serves as the side because aspectRatio(1f) keeps the box square.
                    val matrix = cropMatrix(image, size.width, scale.floatValue, panX.floatValue, panY.floatValue)
                    drawIntoCanvas { it.nativeCanvas.drawBitmap(image, matrix, null) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onCancel) { Text("取消", color = Color.White) }
            // The save runs in the composition's coroutine scope, so leaving the screen cancels
            // it. onCropped is called after saveCrop returns and has switched back from the IO
            // dispatcher.
            TextButton(
                enabled = bitmap != null && side.floatValue > 0f,
                onClick = {
                    val image = bitmap ?: return@TextButton
                    val matrix = cropMatrix(image, side.floatValue, scale.floatValue, panX.floatValue, panY.floatValue)
                    scope.launch { onCropped(saveCrop(context, image, matrix, side.floatValue)) }
                }
            ) { Text("确定", color = Color.White) }
        }
    }
}

/** 图片在边长 [side] 的框里的位置：铺满框、居中，再按手势缩放，中心随拖动平移。 */
private fun cropMatrix(bitmap: Bitmap, side: Float, scale: Float, panX: Float, panY: Float) = Matrix().apply {
    // fit makes the shorter edge exactly fill the frame at scale 1. For example, a 1000×600 bitmap
    // in a 900 px frame gives 900/600 = 1.5, so the image is drawn at 1500×900 and overflows
    // sideways; at scale 2, fit becomes 3.0.
    val fit = side / minOf(bitmap.width, bitmap.height) * scale
    // The order matters: first move the bitmap centre to the origin, then scale around it, then
    // place that centre at the frame centre plus the pan. This way zoom always pivots on the image
    // centre, and pan is measured in frame pixels, not bitmap pixels.
    setTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
    postScale(fit, fit)
    postTranslate(side / 2 + panX, side / 2 + panY)
}

/** 把框内的部分画成 512×512 的 JPEG（框内没有图片的地方为黑色），存到缓存目录。 */
private suspend fun saveCrop(context: Context, bitmap: Bitmap, matrix: Matrix, side: Float): Uri = withContext(Dispatchers.IO) {
    // The ARGB_8888 output is filled with black first, so any part of the frame the image does not
    // cover comes out black.
    val out = Bitmap.createBitmap(CROP_SIDE, CROP_SIDE, Bitmap.Config.ARGB_8888)
    Canvas(out).apply {
        drawColor(android.graphics.Color.BLACK)
        // The matrix maps bitmap pixels to frame pixels, and this canvas scale then maps frame
        // pixels to output pixels. For example, a 900 px frame gives 512/900 ≈ 0.569 on both axes.
        scale(CROP_SIDE / side, CROP_SIDE / side)
        drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    }
    // The millisecond timestamp in the name gives each crop its own file. The files stay in the
    // cache directory for the caller to copy.
    val file = File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
    // The JPEG is written at quality 90. use closes the stream even if compress throws.
    file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    Uri.fromFile(file)
}
