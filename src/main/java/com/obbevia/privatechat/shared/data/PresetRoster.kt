/*
 * Fixed seed data: ten operators built from id and name only, and one group chat whose members
 * field lists operator ids separated by commas.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator

/**
 * 预置干员与预置群聊。
 */
internal object PresetRoster {
    val operators = listOf(
        Operator("amiya", "阿米娅"),
        Operator("kaltsit", "凯尔希"),
        Operator("suzuran", "铃兰"),
        Operator("shu", "黍"),
        Operator("muelsyse", "缪尔赛思"),
        Operator("exusiai", "能天使"),
        Operator("priestess", "普瑞赛斯"),
        Operator("goldenglow", "澄闪"),
        Operator("zhuang_fangyi", "庄方宜"),
        Operator("loxy", "洛克希")
    )

    /**
     * Both id and operatorId start with "group", which is how recoverMissingOperatorsFromSessions
     * tells group chats apart.
     */
    val groups = listOf(
        ChatSession(
            id = "group_elite",
            operatorId = "group_elite",
            operatorName = "精英干员",
            members = "amiya,kaltsit,exusiai"
        )
    )
}
