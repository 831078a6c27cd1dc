/*
 * Declares an empty deprecated object that holds no templates or members.
 */
package com.obbevia.privatechat.data

@Deprecated("所有提示词通过 SharedPreferences 动态加载，此文件不再被引用")
object PromptTemplates
