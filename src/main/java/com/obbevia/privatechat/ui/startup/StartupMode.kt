/*
 * Startup screen options: key is the value StartupPreferences stores, while title and description
 * are display text.
 */
package com.obbevia.privatechat.ui.startup

enum class StartupMode(
    val key: String,
    val title: String,
    val description: String,
) {
    NEVER("never", "不显示开屏", "启动后直接进入 APP"),
    ALWAYS("always", "每次启动时显示", "每次正常启动时展示；短暂切后台返回不重复"),
    DAILY("daily", "每日首次显示", "北京时间每天首次启动时展示"),
}
