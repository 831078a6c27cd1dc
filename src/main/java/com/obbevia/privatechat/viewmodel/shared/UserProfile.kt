package com.obbevia.privatechat.viewmodel.shared

/**
 * 用户自己的资料：聊天、导出和游戏里代表用户的昵称、性别、设定与头像。
 */
data class UserProfile(
    val nickname: String = "博士",
    val gender: String = "",
    val bio: String = "",
    val avatarUri: String = ""
)
