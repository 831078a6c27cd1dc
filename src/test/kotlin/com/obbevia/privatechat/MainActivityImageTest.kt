/*
 * Checks MainActivity.imageForModel on a PNG written to the cache: the result is a base64 JPEG
 * data URL shrunk from 3000×1500. A URI to a file that does not exist throws
 * SupportImageException.
 */
package com.obbevia.privatechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.obbevia.privatechat.ui.support.SupportImageException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityImageTest {
    @Test
    fun imageForModelIsAScaledDownJpegDataUrl() {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val url = MainActivity.imageForModel(Uri.fromFile(file).toString())
        val prefix = "data:image/jpeg;base64,"
        assertEquals(prefix, url.take(prefix.length))
        val jpeg = Base64.decode(url.removePrefix(prefix), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 1280×640 keeps the source's 2:1 ratio with the longer side brought down to 1280.
        assertEquals(1280 to 640, decoded.width to decoded.height)

        // The sibling missing.png is never written, so the call must throw instead of returning a
        // URL.
        assertThrows(SupportImageException::class.java) { MainActivity.imageForModel(Uri.fromFile(File(file.parent, "missing.png")).toString()) }
    }
}
