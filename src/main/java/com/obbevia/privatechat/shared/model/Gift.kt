/*
 * Writes a gift as message text and reads such text back, so the text getter and pattern must
 * change together.
 */
package com.obbevia.privatechat.shared.model

/**
 * 用户送出的礼物。礼物消息（类型 gift_hidden，回复失败时 gift_reply_failed）的内容是 [text]：
 * 一行“送给A、B的礼物：「名字」”，有图片时下一行是图片的 URI；[parse] 把它读回来。
 */
data class Gift(val name: String, val recipients: List<String>, val imageUri: String = "") {
    val text: String get() = "送给${recipients.joinToString("、")}的礼物：「$name」" + if (imageUri.isBlank()) "" else "\n$imageUri"

    companion object {
        /**
         * Without an image line the third group reads as empty, giving imageUri "".
         */
        private val pattern = Regex("送给(.+?)的礼物：「(.*)」(?:\n(.+))?")

        /** 礼物消息的内容读回礼物；不是礼物的内容为 null。 */
        fun parse(content: String): Gift? =
            pattern.matchEntire(content)?.destructured?.let { (to, name, image) -> Gift(name, to.split("、"), image) }
    }
}
