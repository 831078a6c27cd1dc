package com.obbevia.privatechat.ui.mahjong

/**
 * Outcome of a discard; private, so visible only within this file.
 */
private enum class DiscardResult {
    CONTINUE_NEXT,
    WAIT_HUMAN_RESPONSE,
    AI_CLAIMED,
    ROUND_ENDED
}
