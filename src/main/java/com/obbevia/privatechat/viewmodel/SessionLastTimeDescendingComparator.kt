/*
 * Sorts chat sessions newest first by giving b before a to compareValues; sessions with equal
 * lastTime compare as 0.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession

internal class SessionLastTimeDescendingComparator : Comparator<ChatSession> {
    override fun compare(a: ChatSession, b: ChatSession): Int {
        return compareValues(b.lastTime, a.lastTime)
    }
}
