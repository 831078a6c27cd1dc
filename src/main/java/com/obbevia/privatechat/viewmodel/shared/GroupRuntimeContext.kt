/*
 * Builds the group runtime context by joining four sections: continuity text, a runtime section, a
 * member roster block and the template runtime. Placeholder keys are grouped into alias families.
 * The map `provided` records each (family, value) pair already emitted and the key that first
 * supplied it. Those records turn repeated values into back-references in the custom runtime,
 * suppress a duplicate roster and exclude keys from the template runtime. `claimAlias` applies the
 * same rule to a set the caller owns.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.data.PromptPlaceholderRegistry

/** Assembles the group runtime context so that a value from one placeholder family is supplied only once per round. */
object GroupRuntimeContext {
    private val token = Regex("\\{\\{([A-Z0-9_]+)\\}\\}")
    private val families = listOf(
        setOf("MEMBER_PROFILES"), setOf("MEMBER_NAMES"),
        setOf("SHORT_TERM_SUMMARY", "GROUP_SUMMARY", "GROUP_CONTEXT"),
        setOf("MEMORY_V2_CONTEXT", "SHARED_MEMORIES", "MEMORY_ANCHORS"),
        setOf("RELATION_HINTS", "GROUP_RELATION_HINTS")
    )
    /**
     * A key outside the explicit families forms its own one-key family, but only if it is a group
     * runtime key; USER_MESSAGE and USER_OBSERVING never form one.
     */
    private val runtimeKeys = PromptPlaceholderRegistry.runtimeKeys("group") - setOf("USER_MESSAGE", "USER_OBSERVING")
    private fun family(key: String): Set<String>? = families.firstOrNull { key in it }
        ?: key.takeIf { it in runtimeKeys }?.let(::setOf)
    private fun meaningful(value: String): Boolean = value.isNotBlank() && value.trim() !in setOf("无", "暂无", "null")
    // Blank or placeholder-like values never claim a family, so a later source with real content can still fill it.
    fun claimAlias(seen: MutableSet<Pair<String, String>>, key: String, value: String): Boolean {
        val keys = family(key) ?: return true
        if (!meaningful(value)) return true
        // The family is identified by its sorted keys joined with "|", so every alias of the
        // family maps to the same pair; returns false when that family already holds this value.
        return seen.add(keys.sorted().joinToString("|") to value)
    }

    fun build(
        continuity: String,
        customRuntime: String?,
        naturalRuntime: String,
        replacements: Map<String, String>,
        render: (String) -> String,
        templateRuntime: (Set<String>) -> String,
        memberIdentifiers: String = ""
    ): String {
        val provided = mutableMapOf<Pair<Set<String>, String>, String>()
        val runtime = if (customRuntime == null) {
            families.forEach { keys -> keys.forEach { key ->
                val value = replacements[key].orEmpty()
                // In the natural runtime only these three keys are checked, and a value counts as
                // provided only if its text appears literally in naturalRuntime.
                if (key in setOf("SHORT_TERM_SUMMARY", "MEMORY_V2_CONTEXT", "RELATION_HINTS") &&
                    meaningful(value) && value in naturalRuntime) provided.putIfAbsent(keys to value, key)
            } }
            naturalRuntime
        } else {
            render(customRuntime.replace(token) { match ->
                val key = match.groupValues[1]
                val keys = family(key); val value = replacements[key].orEmpty()
                if (keys != null && meaningful(value)) {
                    // The first key to supply a value stays a placeholder for render; a later
                    // alias with the same value, e.g. GROUP_CONTEXT after GROUP_SUMMARY, becomes a
                    // note naming the first key's label.
                    val previous = provided.putIfAbsent(keys to value, key)
                    if (previous == null) match.value
                    else "（同本轮已提供的${label(previous)}）"
                } else match.value
            })
        }
        val roster = replacements["MEMBER_PROFILES"].orEmpty()
        val profileFamily = family("MEMBER_PROFILES")!!
        val rosterInstruction = when {
            // Recording the roster here makes MEMBER_PROFILES fall into the excluded set.
            roster.isNotBlank() && (profileFamily to roster) !in provided -> {
                provided[profileFamily to roster] = "MEMBER_PROFILES"
                "【当前成员与发言标识】\n$roster"
            }
            // Used when the roster is blank or the same roster was already provided.
            memberIdentifiers.isNotBlank() -> "【当前成员与发言标识】\n$memberIdentifiers\n完整人设见本轮已提供的成员资料。"
            else -> ""
        }
        // Keys whose family value was already supplied are excluded from the template runtime.
        val excluded = replacements.keys.filter { key ->
            family(key)?.let { (it to replacements[key].orEmpty()) in provided } == true
        }.toSet()
        // Blank sections are dropped so no empty paragraphs appear.
        return listOf(continuity, runtime, rosterInstruction, templateRuntime(excluded))
            .filter { it.isNotBlank() }.joinToString("\n\n")
    }

    private fun label(key: String): String = when (key) {
        "MEMBER_PROFILES" -> "成员人设"
        "MEMBER_NAMES" -> "成员名单"
        "SHORT_TERM_SUMMARY", "GROUP_SUMMARY" -> "群聊摘要"
        "MEMORY_V2_CONTEXT" -> "相关记忆"
        "SHARED_MEMORIES", "MEMORY_ANCHORS" -> "相关记忆"
        "RELATION_HINTS", "GROUP_RELATION_HINTS" -> "成员关系背景"
        "GROUP_CONTEXT" -> "群聊摘要"
        else -> "资料（$key）"
    }
}
