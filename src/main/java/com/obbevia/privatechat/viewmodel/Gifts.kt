/*
 * Sending a gift starts writing the gift-wall rows in a background coroutine and sends the gift
 * text through the normal send path right away, so the two have no fixed order. giftPrompt builds
 * the reply prompt and adds a vision-model description of the image when possible.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Gift
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.modelgateway.VisionAnalyzeRequest
import com.obbevia.privatechat.shared.modelgateway.VisionGateway
import com.obbevia.privatechat.shared.modelgateway.hasVisionConfiguration
import com.obbevia.privatechat.shared.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext

// 送礼物：礼物记上每位收礼干员的礼物墙，礼物消息（gift_hidden）与来源为 gift 的回复轮次照常发出，收礼的干员随即回应。

/** 私聊里把礼物 [name]（可带图片 [imageUri]）送给当前的干员。 */
fun ChatViewModel.sendGift(name: String, imageUri: String) {
    // With no selected operator, nothing is recorded or sent.
    val op = _selectedOperator.value ?: return
    val gift = Gift(name, listOf(op.name), imageUri)
    scope.launch { recordGift(repository, listOf(op), gift, userName) }
    sendMessage(gift.text, hiddenGift = true)
}

/** 群 [groupId] 里把礼物送给选中的成员 [recipients]。 */
fun GroupChatViewModel.sendGroupGift(groupId: String, recipients: List<Operator>, name: String, imageUri: String) {
    // Every recipient is named in the gift, and each one gets a wall row.
    val gift = Gift(name, recipients.map { it.name }, imageUri)
    scope.launch { recordGift(repository, recipients, gift, userName) }
    sendGroupMessage(groupId, gift.text, hiddenGift = true)
}

/** 每位收礼的干员一条礼物墙记录，送礼人是用户的昵称。 */
private suspend fun recordGift(repository: ChatRepository, recipients: List<Operator>, gift: Gift, senderName: String) {
    val now = System.currentTimeMillis()
    // All rows share one timestamp. An empty recipient list writes nothing.
    recipients.forEach { repository.insertGift(it.id, gift.imageUri, gift.name, senderName, now) }
}

/**
 * 回应礼物时交给模型的话：谁收到了什么礼物；有图片且配置了看图模型时，附上看图模型对图片的描述。
 */
internal suspend fun giftPrompt(gift: Gift, settings: SettingsRepository): String {
    // Vision is used only when there is a non-blank image and a vision configuration. Loading and
    // analysis run on IO, and a failure there propagates to the caller.
    val look = if (gift.imageUri.isBlank() || !settings.hasVisionConfiguration()) "" else withContext(Dispatchers.IO) {
        val image = MainActivity.imageForModel(gift.imageUri)
        "\n礼物的样子：" + GlobalContext.get().get<VisionGateway>().analyzeImage(VisionAnalyzeRequest(image, GIFT_VISION_PROMPT)).summary
    }
    // The text is built from a copy with no image URI, followed by the description if there is
    // one.
    return gift.copy(imageUri = "").text + "（收到礼物的人请回应这份礼物）$look"
}

private const val GIFT_VISION_PROMPT = "这是一份礼物的照片，请用一两句话描述它的样子。"
