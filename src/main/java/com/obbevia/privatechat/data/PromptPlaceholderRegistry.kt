/*
 * Defines, for each prompt type, which {{KEY}} placeholders a template may use, which are
 * recommended, and which are filled per request rather than fixed. allowed maps a type string
 * ("private", "group", "moment", "moment_comment", "diary", "dispatch") to one of the private key
 * sets, and adds the proactive keys only for "private" in "proactive" mode. recommended and
 * runtimeKeys both build on allowed. unsupportedWarning picks a message for a key based only on
 * legacyCompatibilityKeys. All state is immutable sets, so the methods can be called in any order.
 */
package com.obbevia.privatechat.data

object PromptPlaceholderRegistry {

    /**
     * Base allowed set for type "private", with 40 keys; SEG_MIN, SEG_MAX, MIND_READ,
     * MEMORY_INJECTION and MODE_RULES are allowed here but left out of the recommended private
     * list.
     */
    private val privateKeys = setOf(
        "OPERATOR_NAME",
        "OPERATOR_TITLE",
        "OPERATOR_PERSONA",
        "OPERATOR_GENDER",
        "USER_NAME",
        "USER_GENDER",
        "USER_BIO",
        "CURRENT_TIME",
        "CURRENT_DATE",
        "PRIVATE_CONTINUITY_STATE",
        "HYPNOSIS",
        "TRANSITION_NOTICE",
        "LONG_TERM_IMPRESSION",
        "PERSONAL_MEMORY_REFERENCE_STYLE",
        "USER_PREFS",
        "MEMORY_ANCHORS",
        "MEMORY_V2_CONTEXT",
        "SOURCE_AWARE_MEMORIES",
        "SOURCE_AWARE_RULES",
        "KNOWN_FROM_CONTEXT",
        "SHARED_MEMORIES",
        "DAILY_SUMMARY",
        "SHORT_TERM_SUMMARY",
        "GROUP_CONTEXT",
        "USER_RELATION",
        "USER_CONTENT",
        "__KNOWLEDGE_BASE_CONTEXT",
        "NAR_SEG_MIN",
        "NAR_SEG_MAX",
        "NAR_MIN",
        "NAR_MAX",
        "DIA_SEG_MIN",
        "DIA_SEG_MAX",
        "DIA_MIN",
        "DIA_MAX",
        "SEG_MIN",
        "SEG_MAX",
        "MIND_READ",
        "MEMORY_INJECTION",
        "MODE_RULES"
    )

    /**
     * Added on top of privateKeys only when mode is exactly "proactive"; it shares no key with
     * privateKeys.
     */
    private val proactivePrivate = setOf(
        "PROACTIVE_TRIGGER_TYPE",
        "PROACTIVE_TRIGGER_CONTEXT",
        "PROACTIVE_CURRENT_TIME",
        "PROACTIVE_CONTEXT_MODE",
        "PROACTIVE_TIME_RELATION",
        "PROACTIVE_IDLE_DURATION",
        "PROACTIVE_LAST_INTERACTION_TIME",
        "PROACTIVE_LAST_USER_MESSAGE",
        "PROACTIVE_LAST_USER_TIME",
        "PROACTIVE_LAST_AI_MESSAGE",
        "PROACTIVE_LAST_AI_TIME",
        "PROACTIVE_UNRESOLVED_TOPIC",
        "PROACTIVE_RECENT_HISTORY"
    )

    /**
     * Served for type "group"; keys it shares with privateKeys, such as USER_NAME, are listed
     * separately, so editing one set does not change the other.
     */
    private val group = setOf(
        "CURRENT_TIME",
        "CURRENT_DATE",
        "GROUP_NAME",
        "GROUP_INJECTION",
        "RELATION_HINTS",
        "GROUP_RELATION_HINTS",
        "GROUP_SUMMARY",
        "GROUP_RULES",
        "USER_NAME",
        "USER_GENDER",
        "USER_BIO",
        "USER_PREFS",
        "USER_MESSAGE",
        "USER_OBSERVING",
        "MEMBER_PRIVATE_CONTEXT",
        "MEMBER_NAMES",
        "MEMBER_PROFILES",
        "AUTO_REASON",
        "AUTO_REASON_TEXT",
        "GROUP_MODE_FORMAT",
        "GROUP_PLOT_SUMMARY",
        "OUTPUT_FORMAT",
        "LONG_TERM_IMPRESSION",
        "SHORT_TERM_SUMMARY",
        "DAILY_SUMMARY",
        "GROUP_CONTEXT",
        "USER_RELATION",
        "SHARED_MEMORIES",
        "MEMORY_ANCHORS",
        "MEMORY_V2_CONTEXT",
        "SOURCE_AWARE_MEMORIES",
        "SOURCE_AWARE_RULES",
        "KNOWN_FROM_CONTEXT",
        "RECENT_SOCIAL_CONTEXT",
        "__KNOWLEDGE_BASE_CONTEXT",
        "GROUP_NAR_SEG_MIN",
        "GROUP_NAR_SEG_MAX",
        "GROUP_NAR_MIN",
        "GROUP_NAR_MAX",
        "GROUP_MSG_MIN",
        "GROUP_MSG_MAX",
        "GROUP_SPEECH_MIN",
        "GROUP_SPEECH_MAX"
    )

    /**
     * Served for type "moment"; recommended returns this same set, because only "private" and
     * "group" have hand-written recommended lists.
     */
    private val moment = setOf(
        "OPERATOR_NAME",
        "OPERATOR_PERSONA",
        "OPERATOR_GENDER",
        "USER_NAME",
        "USER_GENDER",
        "USER_BIO",
        "USER_RELATION",
        "CURRENT_TIME",
        "CURRENT_DATE",
        "TIME_OF_DAY",
        "LONG_TERM_IMPRESSION",
        "RECENT_MEMORIES",
        "MOMENT_TRIGGER_TYPE",
        "WORLD_TODAY_STATE",
        "RECENT_POSTS",
        "RECENT_SOCIAL_CONTEXT",
        "PERSONAL_MEMORY_REFERENCE_STYLE",
        "MEMORY_V2_CONTEXT",
        "SOURCE_AWARE_MEMORIES",
        "SOURCE_AWARE_RULES",
        "KNOWN_FROM_CONTEXT",
        "MOMENT_MIN_CHARS",
        "MOMENT_MAX_CHARS"
    )

    /**
     * Served for type "moment_comment" (not "comment"), which is the only key passed to allowed,
     * recommended and runtimeKeys for it.
     */
    private val comment = setOf(
        "COMMENTER_NAME",
        "COMMENTER_GENDER",
        "COMMENTER_PERSONA",
        "POST_AUTHOR_NAME",
        "POST_AUTHOR_PERSONA",
        "COMMENTER_LOCATION",
        "COMMENTER_STATE",
        "COMMENTER_EMOTION",
        "COMMENT_CONTEXT",
        "COMMENTER_MEMORY",
        "MEMORY_V2_CONTEXT",
        "SOURCE_AWARE_MEMORIES",
        "SOURCE_AWARE_RULES",
        "POST_CONTENT",
        "COMMENT_TASK",
        "COMMENT_INSTRUCTION",
        "REPLY_TARGET",
        "COMMENT_MIN_CHARS",
        "COMMENT_MAX_CHARS",
        "USER_CONTENT",
        "CURRENT_TIME",
        "CURRENT_DATE",
        "TIME_OF_DAY",
        "RECENT_SOCIAL_CONTEXT",
        "PERSONAL_MEMORY_REFERENCE_STYLE"
    )

    /**
     * Served for type "diary"; it holds both DAILY_SUMMARY and PRIVATE_DAILY_SUMMARY as separate
     * keys.
     */
    private val diary = setOf(
        "OPERATOR_NAME",
        "OPERATOR_PERSONA",
        "OPERATOR_GENDER",
        "USER_NAME",
        "USER_GENDER",
        "USER_BIO",
        "USER_RELATION",
        "LONG_TERM_IMPRESSION",
        "DAILY_SUMMARY",
        "CURRENT_DATE",
        "YESTERDAY_DATE",
        "PRIVATE_DAILY_SUMMARY",
        "PRIVATE_SUMMARY",
        "GROUP_SUMMARIES",
        "SELF_STATUS_CHANGES",
        "RELATION_EVENTS",
        "DIARY_MIN_CHARS",
        "DIARY_MAX_CHARS",
        "RECENT_MEMORIES",
        "MEMORY_V2_CONTEXT",
        "SOURCE_AWARE_MEMORIES",
        "SOURCE_AWARE_RULES"
    )

    /**
     * Served for type "dispatch"; runtimeKeys has no stable entries for this type, so
     * runtimeKeys("dispatch") returns this whole set.
     */
    private val dispatch = setOf(
        "TASK_TYPE",
        "BUDGET",
        "BUDGET_LEVEL",
        "DISPATCH_ROUND",
        "DISPATCH_SUMMARY",
        "RECENT_PLOT",
        "MEMBER_PROFILES",
        "MEMBER_NAMES",
        "MEMBER_COUNT",
        "DURATION_HOURS",
        "DISPATCH_MIN_CHARS",
        "DISPATCH_MAX_CHARS",
        "DISPATCH_ENDING_MAX_CHARS",
        "MAX_CURRENCY_REWARD"
    )


    /**
     * 旧版兼容字段名；用于在 unsupportedWarning 中区分提示文案。
     */
    val legacyCompatibilityKeys: Set<String> = setOf(
        "MEMORY_INJECTION",
        "MEMORY_V2_CONTEXT",
        "GROUP_INJECTION",
        "INJECTION",
        "GROUP_RELATION_HINTS",
        "RELATION_CONTEXT",
        "RELATION_SHARED_MEMORIES",
        "RELATION_RULES",
        "OPERATOR_USER_RELATION",
        "MODE_RULES",
        "OUTPUT_FORMAT",
        "MIND_READ",
        "HYPNOSIS",
        "PRIVATE_CONTINUITY_STATE",
        "TRANSITION_NOTICE",
        "PROACTIVE_TRIGGER_TYPE",
        "PROACTIVE_TRIGGER_CONTEXT",
        "PROACTIVE_CURRENT_TIME",
        "PROACTIVE_LAST_USER_MESSAGE",
        "PROACTIVE_LAST_USER_TIME",
        "PROACTIVE_LAST_AI_MESSAGE",
        "PROACTIVE_LAST_AI_TIME",
        "PROACTIVE_LAST_INTERACTION_TIME",
        "PROACTIVE_IDLE_DURATION",
        "PROACTIVE_TIME_RELATION",
        "PROACTIVE_CONTEXT_MODE",
        "PROACTIVE_UNRESOLVED_TOPIC",
        "PROACTIVE_RECENT_HISTORY",
        "USER_CONTENT",
        "SOURCE_AWARE_RULES",
        "KNOWN_FROM_CONTEXT",
        "GROUP_MODE_FORMAT",
        "GROUP_PLOT_SUMMARY",
        "USER_OBSERVING",
        "AUTO_REASON",
        "AUTO_REASON_TEXT",
        "MOMENT_TRIGGER_TYPE",
        "RECENT_POSTS",
        "RECENT_SOCIAL_CONTEXT",
        "RECENT_DAILY_SUMMARY",
        "WORLD_TODAY_STATE",
        "PRIVATE_DAILY_SUMMARY",
        "PRIVATE_SUMMARY",
        "GROUP_SUMMARIES",
        "RECENT_MEMORIES",
        "SELF_STATUS_CHANGES",
        "RELATION_EVENTS"
    )

    /**
     * Type and mode are compared as exact, case-sensitive strings; any type not matched yields an
     * empty set, which recommended and runtimeKeys then pass on.
     */
    fun allowed(
        type: String,
        mode: String = ""
    ): Set<String> {

        return when (type) {

            "private" -> {

                // Mode only matters for "private"; for every other type it is ignored.
                if (mode == "proactive") {

                    // Builds a new union of the two disjoint sets, so 40 + 13 gives 53 keys in
                    // proactive mode.
                    privateKeys + proactivePrivate

                } else {

                    // Any other mode, including the default "", gets the 40 base keys.
                    privateKeys
                }
            }

            "group" -> group

            "moment" -> moment

            "moment_comment" -> comment

            "diary" -> diary

            "dispatch" -> dispatch

            else -> emptySet()
        }
    }

    /**
     * Returns a hand-picked subset for "private" and "group", and the full allowed set for every
     * other type, including an empty set for unknown types.
     */
    fun recommended(
        type: String,
        mode: String = ""
    ): Set<String> {
        // Every key in the "group" list below also appears in the group set.
        return when (type) {
            "private" -> buildSet {
                // Each of these 27 keys also appears in privateKeys.
                addAll(setOf(
                    "OPERATOR_NAME", "OPERATOR_TITLE", "OPERATOR_PERSONA", "OPERATOR_GENDER",
                    "USER_NAME", "USER_GENDER", "USER_BIO", "CURRENT_TIME",
                    "PRIVATE_CONTINUITY_STATE", "HYPNOSIS", "TRANSITION_NOTICE",
                    "LONG_TERM_IMPRESSION", "PERSONAL_MEMORY_REFERENCE_STYLE",
                    "MEMORY_V2_CONTEXT", "SOURCE_AWARE_RULES", "SHORT_TERM_SUMMARY",
                    "GROUP_CONTEXT", "USER_RELATION", "__KNOWLEDGE_BASE_CONTEXT",
                    "NAR_SEG_MIN", "NAR_SEG_MAX", "NAR_MIN", "NAR_MAX", "DIA_SEG_MIN",
                    "DIA_SEG_MAX", "DIA_MIN", "DIA_MAX"
                ))
                // Adds the whole proactive set, so in proactive mode the result has 27 + 13 = 40
                // keys.
                if (mode == "proactive") addAll(proactivePrivate)
            }
            "group" -> setOf(
                "CURRENT_TIME", "GROUP_NAME", "GROUP_RULES", "USER_NAME", "USER_GENDER",
                "USER_BIO", "USER_MESSAGE", "USER_OBSERVING", "MEMBER_NAMES",
                "MEMBER_PROFILES", "RELATION_HINTS", "MEMBER_PRIVATE_CONTEXT",
                "SHORT_TERM_SUMMARY", "DAILY_SUMMARY", "MEMORY_ANCHORS",
                "__KNOWLEDGE_BASE_CONTEXT", "RECENT_SOCIAL_CONTEXT",
                "SOURCE_AWARE_MEMORIES", "SOURCE_AWARE_RULES",
                "AUTO_REASON", "AUTO_REASON_TEXT", "GROUP_MODE_FORMAT", "GROUP_PLOT_SUMMARY",
                "GROUP_NAR_SEG_MIN", "GROUP_NAR_SEG_MAX", "GROUP_NAR_MIN", "GROUP_NAR_MAX",
                "GROUP_MSG_MIN", "GROUP_MSG_MAX", "GROUP_SPEECH_MIN", "GROUP_SPEECH_MAX"
            )
            else -> allowed(type, mode)
        }
    }

    /**
     * The choice depends only on membership in legacyCompatibilityKeys, not on the prompt type. A
     * legacy key gets a note that the current scene does not declare it but runtime may still
     * substitute a default such as "无" or compatible data. Any other key gets a note that it is
     * sent to the AI unchanged. For key "FOO" the text starts "{{FOO}}".
     */
    fun unsupportedWarning(key: String): String = if (key in legacyCompatibilityKeys) {
        "{{$key}} 是旧版兼容字段；当前场景未声明提供该资料，运行时仍可能替换为默认值（如“无”）或兼容资料。请优先使用当前场景列出的占位符。"
    } else {
        "{{$key}} 当前不会自动替换，发送给 AI 时会保留原样。"
    }

    /**
     * Result is the allowed keys for the type and mode, minus the keys treated as stable for that
     * type.
     */
    fun runtimeKeys(type: String, mode: String = ""): Set<String> {
        // Set subtraction ignores elements that are not present, so a stable key that is missing
        // from allowed (OUTPUT_FORMAT for "private", for instance) has no effect on the result.
        val stable = when (type) {
            "moment_comment" -> setOf("COMMENTER_NAME", "COMMENTER_GENDER", "COMMENTER_PERSONA", "POST_AUTHOR_NAME", "POST_AUTHOR_PERSONA", "COMMENT_MIN_CHARS", "COMMENT_MAX_CHARS")
            "moment" -> setOf("OPERATOR_NAME", "OPERATOR_PERSONA", "OPERATOR_GENDER", "MOMENT_MIN_CHARS", "MOMENT_MAX_CHARS")
            "private" -> setOf("OPERATOR_NAME", "OPERATOR_TITLE", "OPERATOR_PERSONA", "OPERATOR_GENDER", "NAR_SEG_MIN", "NAR_SEG_MAX", "NAR_MIN", "NAR_MAX", "DIA_SEG_MIN", "DIA_SEG_MAX", "DIA_MIN", "DIA_MAX", "SEG_MIN", "SEG_MAX", "PERSONAL_MEMORY_REFERENCE_STYLE", "SOURCE_AWARE_RULES", "MODE_RULES", "OUTPUT_FORMAT")
            "diary" -> setOf("OPERATOR_NAME", "OPERATOR_PERSONA", "OPERATOR_GENDER", "DIARY_MIN_CHARS", "DIARY_MAX_CHARS")
            "group" -> setOf("GROUP_NAME", "GROUP_MODE_FORMAT", "GROUP_NAR_SEG_MIN", "GROUP_NAR_SEG_MAX", "GROUP_NAR_MIN", "GROUP_NAR_MAX", "GROUP_MSG_MIN", "GROUP_MSG_MAX", "GROUP_SPEECH_MIN", "GROUP_SPEECH_MAX", "SOURCE_AWARE_RULES", "OUTPUT_FORMAT")
            else -> emptySet()
        }
        // Example for "moment": 23 allowed keys minus 5 stable keys leaves 18. Mode is passed
        // through, so in proactive mode the 13 proactive keys stay in the "private" result.
        return allowed(type, mode) - stable
    }

}
