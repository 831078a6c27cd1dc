package com.obbevia.privatechat.shared.settings

/**
 * Settings-store capability for committing support-state changes as one unit.
 */
interface AtomicSettingsBatch {
    /**
     * Commits the string and int entries together as one unit; the Boolean reports whether that
     * commit succeeded.
     */
    fun commitSupportState(
        strings: Map<String, String?>,
        ints: Map<String, Int>,
    ): Boolean
}
