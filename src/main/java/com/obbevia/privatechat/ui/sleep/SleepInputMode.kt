/*
 * Three input modes for sleep: Manual, Auto and Sleeping.
 */
package com.obbevia.privatechat.ui.sleep

internal enum class SleepInputMode { Manual, Auto, Sleeping }
