/*
 * Kotlinx serialization encodes each suit by its constant name.
 */
package com.obbevia.privatechat.game.mahjong

import kotlinx.serialization.Serializable

// 定义麻将牌的花色
@Serializable
enum class Suit {
    /**
     * Reordering constants changes ordinals, but not the serialized names.
     */
    MAN, PIN, SOU,WIND,DRAGON;
}
