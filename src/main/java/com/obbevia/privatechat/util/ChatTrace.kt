package com.obbevia.privatechat.util

import android.util.Log

/**
 * Logcat trace of chat message flows and parsing; unlike DebugLogger it keeps nothing in the app.
 */
object ChatTrace {
    fun d(tag: String, message: String) {
        Log.d("ChatTrace/$tag", message)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e("ChatTrace/$tag", message, error)
    }
}
