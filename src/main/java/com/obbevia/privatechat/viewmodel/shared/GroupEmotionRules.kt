/*
 * Helpers for filling in group message emotions from a turn-state snapshot. One parses the
 * snapshot text into a member-to-emotion map, and the other checks that a message lies within ten
 * minutes of the snapshot.
 */
package com.obbevia.privatechat.viewmodel.shared

import kotlin.math.abs

/**
 * 群聊消息的情绪补全规则：轮次状态里记下的成员情绪，只补给时间上靠近那一轮的消息。
 */
object GroupEmotionRules {
    /** 轮次状态前后 10 分钟内的消息才补情绪。 */
    private const val FALLBACK_WINDOW_MS = 10 * 60 * 1000L

    /**
     * memberEmotions 的格式为每行（或分号分隔）一条“成员:情绪”，成员为 id 或名字，
     * 例如 "amiya:开心；凯尔希：平静"。缺冒号或有空段的条目跳过。
     */
    fun parseEmotionSnapshot(memberEmotions: String): Map<String, String> =
        memberEmotions.split('\n', ';', '；').mapNotNull { entry ->
            val parts = entry.split(':', '：', limit = 2)
            val member = parts.first().trim()
            val emotion = parts.getOrNull(1)?.trim().orEmpty()
            // For "a:happy;b;c:" only a→happy survives. When a member repeats, toMap keeps the
            // later entry.
            if (member.isEmpty() || emotion.isEmpty()) null else member to emotion
        }.toMap()

    /**
     * The window is inclusive either way: a gap of 600000 ms passes and 600001 ms does not.
     */
    fun isFallbackWithinWindow(messageTimestamp: Long, turnStateAt: Long): Boolean =
        abs(messageTimestamp - turnStateAt) <= FALLBACK_WINDOW_MS
}
