package com.obbevia.privatechat.ui.editor

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obbevia.privatechat.ui.theme.Blue400
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Divider
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary

/** 编辑页用到的配色，随当前皮肤取值。 */
internal object DesignTokens {
    /** 占位提示等次要文字。 */
    val TextSubtle: Color get() = TextTertiary
}

/** 编辑页输入框的配色：卡片底色，聚焦时描边和光标为主色。 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedContainerColor = Card,
    unfocusedContainerColor = Card,
    cursorColor = Blue400,
    focusedBorderColor = Blue400,
    unfocusedBorderColor = Divider,
    focusedPlaceholderColor = DesignTokens.TextSubtle,
    unfocusedPlaceholderColor = DesignTokens.TextSubtle,
)
