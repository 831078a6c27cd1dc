package com.obbevia.privatechat.ui.profile

import androidx.compose.runtime.Composable

/** 资料页输入框与编辑页同一套配色。 */
@Composable
internal fun fieldColors() = com.obbevia.privatechat.ui.editor.fieldColors()
