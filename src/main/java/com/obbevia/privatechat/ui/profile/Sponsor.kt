package com.obbevia.privatechat.ui.profile

// 捐赠者数据类
internal data class Sponsor(val name: String, val amount: String, val platform: String, val note: String = "")
