/*
 * Keeps mahjong saves and deletes from overlapping by running each one under a single mutex on the
 * given scope. It also asks the chat model for in-character lines at the table and at settlement.
 * Both kinds of line go through mahjongLine, which builds the prompt, falls back to the caller's
 * text when the model is unconfigured, fails or answers blank, and hands the result with the
 * caller's callback to MahjongViewModel's delivery functions. Settling a game posts a system
 * message in the assistant's private chat.
 */
package com.obbevia.privatechat.viewmodel

import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.game.mahjong.Player
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.MahjongSave
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 麻将：存档的读写（按调用的先后排队，最后一次写入或删除总是最后生效）与牌桌台词的交付。由 [MainViewModel] 持有。
 */
class MahjongViewModel(val repository: ChatRepository, private val scope: CoroutineScope) {
    private val saveLock = Mutex()

    internal fun inOrder(block: suspend () -> Unit) {
        // Launches a coroutine and returns at once; the block runs only once it holds saveLock, so
        // callers never wait for the write.
        scope.launch { saveLock.withLock { block() } }
    }
}

/** 存下当前对局（[saveJson] 由 GameSerializer 生成，[ruleType] 为对局长度）。 */
fun MainViewModel.saveMahjongGame(saveJson: String, ruleType: String) = mahjongViewModel.inOrder {
    repository.mahjong.saveMahjongGame(MahjongSave(saveJson = saveJson, ruleType = ruleType, savedAt = System.currentTimeMillis()))
}

/** 删掉未打完的对局存档（终局结算后）。 */
fun MainViewModel.deleteMahjongSave() = mahjongViewModel.inOrder { repository.mahjong.deleteMahjongSave() }

/** 终局记录：在参谋 [assistantName] 的私聊里留一条系统消息，写明同桌、胜负与玩家的输赢。 */
fun MainViewModel.settleMahjongGame(
    participants: List<String>,
    winnerName: String,
    loserName: String,
    winType: String,
    summary: String,
    userNetGain: Int,
    assistantName: String
) {
    // An unknown assistant name ends the call without recording anything.
    val assistant = findOperatorByName(assistantName) ?: return
    viewModelScope.launch {
        val session = repository.getOrCreateSession(assistant.id, assistant.name, assistant.avatarUri)
        // Winner A, winType 荣和 and loser B give A荣和，B 放铳; a blank winner leaves only winType.
        val outcome = if (winnerName.isBlank()) winType else "$winnerName$winType" + if (loserName.isNotBlank()) "，$loserName 放铳" else ""
        // A negative gain is written as a loss, so -300 becomes 输了 300.
        val gain = if (userNetGain >= 0) "赢了 $userNetGain" else "输了 ${-userNetGain}"
        repository.sendMessage(
            session.id,
            ChatMessage(
                id = repository.getNextMessageId(),
                sessionId = session.id,
                senderName = "系统",
                content = "${userProfile.nickname}与${participants.filter { it != userProfile.nickname }.joinToString("、")}打完一场麻将：" +
                    "$outcome。$summary。${userProfile.nickname}$gain 龙门币。",
                type = "system"
            )
        )
    }
}

/**
 * 牌桌上的一句话：[player]（对手，或在玩家身后看牌的参谋）就 [event]（[tile]）说一句，
 * 参考局况（[roundLabel]、牌山剩 [wallLeft] 张、玩家向听数 [shanten]）与最近的对话 [recentChat]。
 * 模型未配置、请求失败或回复为空时交出 [fallback]。
 */
fun MainViewModel.generateMahjongTableTalk(
    player: String,
    event: String,
    tile: String,
    roundLabel: String,
    wallLeft: Int,
    shanten: Int,
    fallback: String,
    participants: List<String>,
    recentChat: String,
    callback: (String) -> Unit
) {
    // A shanten of 0 or less is phrased as tenpai; the tile sentence is added only for a non-blank
    // tile.
    val situation = "$roundLabel，牌山剩 $wallLeft 张，${userProfile.nickname}${if (shanten <= 0) "已听牌" else "还差 $shanten 向听"}。" +
        if (tile.isNotBlank()) "牌：$tile。" else ""
    // The scene names every participant except the speaker.
    mahjongLine(player, "正在和${participants.filter { it != player }.joinToString("、")}打麻将。$situation", recentChat, event, fallback) {
        mahjongViewModel.deliverMahjongTableTalk(callback, it)
    }
}

/** 结算时 [name] 的一句感想：按名次 [rank]、龙门币输赢 [netGain] 与本局经过 [summary]；失败时交出 [fallback]。 */
fun MainViewModel.generateMahjongSettlementLine(
    player: Player,
    name: String,
    isWinner: Boolean,
    isDraw: Boolean,
    rank: Int,
    netGain: Int,
    summary: String,
    fallback: String,
    callback: (String) -> Unit
) {
    val outcome = if (isDraw) "这局流局了" else if (isWinner) "这局是你和的" else "这局不是你和的"
    val event = "麻将结算：$outcome，你排第 $rank 位，龙门币${if (netGain >= 0) "赢了 $netGain" else "输了 ${-netGain}"}"
    // A blank name falls back to the Player's own name, and settlement lines get no recent chat.
    mahjongLine(name.ifBlank { player.name }, "刚和${userProfile.nickname}打完麻将。$summary", "", event, fallback) {
        mahjongViewModel.deliverMahjongSettlementLine(callback, it)
    }
}

/** 以干员 [speaker] 的口吻就 [event] 说一句 30 字以内的话。 */
private fun MainViewModel.mahjongLine(speaker: String, scene: String, recentChat: String, event: String, fallback: String, deliver: (String) -> Unit) {
    viewModelScope.launch {
        // The persona is the operator's private prompt, else its description, else empty when no
        // operator has that name.
        val persona = findOperatorByName(speaker)?.let { it.privatePrompt.ifBlank { it.description } }.orEmpty()
        val prompt = buildString {
            appendLine("你是$speaker，$scene$persona")
            if (recentChat.isNotBlank()) appendLine("最近的牌桌对话：\n$recentChat")
            append("就眼下的情形，用${speaker}的口吻说一句 30 字以内的话，只输出这句话。")
        }
        // With a configuration error no request is sent, and a failed request gives null; straight
        // and curly double quotes around the reply are trimmed off.
        val line = if (sharedUtils.chatConfigurationError() != null) null else runCatching {
            sharedUtils.chat(listOf(AiMessage("system", prompt), AiMessage("user", event)), "MahjongTalk", maxTokens = 100)
                .trim().trim('"', '“', '”').trim()
        }.getOrNull()
        // A null or blank line is replaced by the caller's fallback.
        deliver(line?.ifBlank { null } ?: fallback)
    }
}
